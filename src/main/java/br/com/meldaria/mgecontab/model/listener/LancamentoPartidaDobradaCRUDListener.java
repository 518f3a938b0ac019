/*
 * Adjusts a query result so that a two-row entry can be shown as one row. Each row gets eight
 * transient *CRED properties set to null. The merge happens only when the parameter
 * contab.usa.lancamento.partida.dobrada is true and the collection holds exactly two rows, both at
 * SEQUENCIA 0, one with TIPLANC "R" and one without. In that case the "R" row's codes and
 * description paths are copied into the other row's *CRED properties, and the "R" row is removed.
 */
package br.com.meldaria.mgecontab.model.listener;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class LancamentoPartidaDobradaCRUDListener extends CRUDServiceListenerAdapter {

    /**
     * Registers as standalone columns the same eight names that afterResult fills, so a column
     * added in one list must also be added in the other.
     */
    public LancamentoPartidaDobradaCRUDListener() {
        this.standAloneColumns = new ArrayList<String>();
        standAloneColumns.add("CODCTACTBCRED");
        standAloneColumns.add("DESCRCODCTACTBCRED");
        standAloneColumns.add("CODCENCUSCRED");
        standAloneColumns.add("DESCRCODCENCUSCRED");
        standAloneColumns.add("CODPROJCRED");
        standAloneColumns.add("DESCRCODPROJCRED");
        standAloneColumns.add("CODHISTCTBCRED");
        standAloneColumns.add("DESCRCODHISTCTBCRED");
    }

    @Override
    public void afterResult(Collection res) throws Exception {
        DynamicVO credVO = null;
        DynamicVO debVO = null;
        // Read once per call; when it is false no row is picked as a pair member and the result
        // keeps all its rows.
        boolean paramUsaLancPartidaDobrada = MGECoreParameter.getParameterAsBoolean("contab.usa.lancamento.partida.dobrada");

        if (res != null && !res.isEmpty()) {
            for (Object objeto : res) {
                DynamicVO lancamentoVO = (DynamicVO) objeto;

                // If several rows match, the last one of each kind wins; rows at any other
                // SEQUENCIA are never paired.
                if (paramUsaLancPartidaDobrada && lancamentoVO.asInt("SEQUENCIA") == 0) {
                    if ("R".equals(lancamentoVO.asString("TIPLANC"))) {
                        credVO = lancamentoVO;
                    } else {
                        debVO = lancamentoVO;
                    }
                }

                // Enabled before any *CRED property is set, so every row, paired or not, leaves
                // with these properties present as null.
                lancamentoVO.setAceptTransientProperties(true);
                lancamentoVO.setProperty("CODCTACTBCRED", null);
                lancamentoVO.setProperty("DESCRCODCTACTBCRED", null);
                lancamentoVO.setProperty("CODCENCUSCRED", null);
                lancamentoVO.setProperty("DESCRCODCENCUSCRED", null);
                lancamentoVO.setProperty("CODPROJCRED", null);
                lancamentoVO.setProperty("DESCRCODPROJCRED", null);
                lancamentoVO.setProperty("CODHISTCTBCRED", null);
                lancamentoVO.setProperty("DESCRCODHISTCTBCRED", null);
            }

            // Example: rows D (TIPLANC "D", SEQUENCIA 0) and R (TIPLANC "R", SEQUENCIA 0) become
            // one row D carrying R's codes; three rows, or two rows that are both "R", leave the
            // collection unchanged.
            if (credVO != null && debVO != null
                && res.size() == 2
                && debVO.asInt("SEQUENCIA") == 0
                && credVO.asInt("SEQUENCIA") == 0) {

                debVO.setProperty("CODCTACTBCRED", credVO.getProperty("CODCTACTB"));
                debVO.setProperty("DESCRCODCTACTBCRED", credVO.getProperty("PlanoConta.DESCRCTA"));
                debVO.setProperty("CODCENCUSCRED", credVO.getProperty("CODCENCUS"));
                debVO.setProperty("DESCRCODCENCUSCRED", credVO.getProperty("CentroResultado.DESCRCENCUS"));
                debVO.setProperty("CODPROJCRED", credVO.getProperty("CODPROJ"));
                debVO.setProperty("DESCRCODPROJCRED", credVO.getProperty("Projeto.IDENTIFICACAO"));
                debVO.setProperty("CODHISTCTBCRED", credVO.getProperty("CODHISTCTB"));
                debVO.setProperty("DESCRCODHISTCTBCRED", credVO.getProperty("HistoricoPadrao.HISTORICO"));
                res.remove(credVO);
            }
        }
    }
}
