package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GeracaoECDService {

    private GeracaoECDBean parametro;

    private NativeSql queRegI012;
    private NativeSql queRegI050;
    private NativeSql queRegI051;
    private NativeSql queRegI052;
    private NativeSql queRegI075;
    private NativeSql queRegI100;
    private NativeSql queRegI155;
    private NativeSql queSaldoPeriodo;
    private ResultSet rs_queRegI012;
    private ResultSet rs_queRegI050;
    private ResultSet rs_queRegI051;
    private ResultSet rs_queRegI052;
    private ResultSet rs_queRegI075;
    private ResultSet rs_queRegI100;
    private ResultSet rs_queRegI155;
    private ResultSet rs_queSaldoPeriodo;

    private List<String> listRegistros = new ArrayList<>();
    private List<String> listValuesRecord = new ArrayList<>();

    private boolean existeSituacaoEspecial = false;

    private DynamicVO empresaContabilidadeVO;
    private BigDecimal qtdRegI155 = BigDecimal.ZERO;
    private Timestamp dtRefInicial;

    /**
     * Dates are written as day, month and four-digit year with no separators.
     */
    private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");

    private void gerarRegistroI010() throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I010"); //REG
        listValuesRecord.add(parametro.getFormaEscrituracao()); //IND_ESC
        // The layout version gets ".00" appended, so version 9 becomes "9.00".
        listValuesRecord.add(parametro.getVersaoLayout() + ".00"); //COD_VER_LC

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    private void gerarRegistroI012(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI012 = BigDecimal.ZERO;
        BigDecimal qtdRegI015 = BigDecimal.ZERO;

        // In "R" mode, one I012 is written per query row, each with its own hash. In "Z" mode, a
        // single I012 with an empty hash is written and both totals are fixed at 1.
        if ("R".equals(parametro.getFormaEscrituracao())) {
            try {
                queRegI012.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));

                rs_queRegI012 = queRegI012.executeQuery();
                while (rs_queRegI012.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    // The hash is produced before the I012 line, because HASH_SIT_ESP depends on
                    // it.
                    String hashDoArquivo = gerarBlocosEscrituracaoZ();

                    listValuesRecord.clear();
                    listValuesRecord.add("I012"); //REG
                    // NUM_ORD is left empty when NROORDEM_R is null.
                    listValuesRecord.add(empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? empresaContabilidadeVO.asBigDecimal("NROORDEM_R").toString() : ""); //NUM_ORD
                    listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI012.getString("NATLIV"))); //NAT_LIVRO
                    listValuesRecord.add("0"); //INDSITESP
                    listValuesRecord.add(hashDoArquivo.toUpperCase()); //HASH_SIT_ESP

                    insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                    qtdRegI012 = qtdRegI012.add(BigDecimal.ONE);

                    if (this.registroMarcado("I015", listRegistros)) {
                        gerarRegistroI015(StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")));
                        qtdRegI015 = qtdRegI015.add(BigDecimal.ONE);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegI012);
            }
        } else if ("Z".equals(parametro.getFormaEscrituracao())) {
            listValuesRecord.clear();
            listValuesRecord.add("I012"); //REG
            listValuesRecord.add(empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? empresaContabilidadeVO.asBigDecimal("NROORDEM_R").toString() : ""); //NUM_ORD
            listValuesRecord.add(StringUtils.getNullAsEmpty(parametro.getNaturezaLivro())); //NAT_LIVRO
            listValuesRecord.add("0"); //INDSITESP
            listValuesRecord.add(""); //HASH_SIT_ESP

            insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

            if (this.registroMarcado("I015", listRegistros)) {
                gerarRegistroI015(StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")));
            }

            qtdRegI012 = BigDecimal.ONE;
            qtdRegI015 = BigDecimal.ONE;
        }

        // The I015 total is always written. In "R" mode it is 0 when I015 is not marked.
        totalizarRegistro(parametro.getFormaEscrituracao(), "I012", qtdRegI012);
        totalizarRegistro(parametro.getFormaEscrituracao(), "I015", qtdRegI015);
    }

    private void gerarRegistroI015(String ctaCtb) throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I015"); //REG
        listValuesRecord.add(ctaCtb); //CONTA_ASS

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    private void gerarRegistroI030() throws Exception {
        listValuesRecord.clear();
        listValuesRecord.add("I030"); //REG

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
    }

    private void gerarRegistroI050(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI050 = BigDecimal.ZERO;
        BigDecimal qtdRegI051 = BigDecimal.ZERO;
        BigDecimal qtdRegI052 = BigDecimal.ZERO;
        String ind_cta = "";

        try {
            queRegI050.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegI050.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegI050.setNamedParameter("DTFIM", parametro.getDtFinal());
            queRegI050.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));

            rs_queRegI050 = queRegI050.executeQuery();
            while (rs_queRegI050.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                // ANALITICA "S" maps to IND_CTA "A". Any other value, including null, maps to "S".
                ind_cta = "S".equals(rs_queRegI050.getString("ANALITICA")) ? "A" : "S";

                listValuesRecord.add("I050"); //REG
                listValuesRecord.add(rs_queRegI050.getTimestamp("DTINCALT") == null ? ""
                        : FORMAT_DATE_DDMMYYYY.format(rs_queRegI050.getTimestamp("DTINCALT"))); //DT_ALT
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODGRUPOCTA"))); //COD_NAT
                listValuesRecord.add(ind_cta); //IND_CTA
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("GRAU"))); //NIVEL
                // Codes and descriptions are trimmed so padded database values do not carry spaces
                // into the file.
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CTACTB")).trim()); //COD_CTA
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CTACTBSUP")).trim()); //COD_CTA_SUP
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("DESCRCTA")).trim()); //CTA

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI050 = qtdRegI050.add(BigDecimal.ONE);

                // I051 and I052 are written only under analytic accounts. I051 also needs a
                // non-empty CODCTAREF.
                if ("A".equals(ind_cta)) {
                    if (StringUtils.isNotEmpty(rs_queRegI050.getString("CODCTAREF")) && registroMarcado("I051", listRegistros)) {
                        qtdRegI051 = qtdRegI051.add(gerarRegistroI051());
                    }

                    if (registroMarcado("I052", listRegistros)) {
                        qtdRegI052 = qtdRegI052.add(gerarRegistroI052());
                    }
                }
            }

            // The I050 total is always written. The I051 and I052 totals are written only when
            // those records are marked, even if the count is 0.
            totalizarRegistro(parametro.getFormaEscrituracao(), "I050", qtdRegI050);
            if (registroMarcado("I051", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I051", qtdRegI051);
            }
            if (registroMarcado("I052", listRegistros)) {
                totalizarRegistro(parametro.getFormaEscrituracao(), "I052", qtdRegI052);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI050);
        }
    }

    private BigDecimal gerarRegistroI051() throws Exception {
        BigDecimal qtdRegI051 = BigDecimal.ZERO;

        // Without cost centers, one I051 per account is written with an empty COD_AGL.
        if ("N".equals(empresaContabilidadeVO.asString("UTILCENCUS"))) {
            listValuesRecord.clear();
            listValuesRecord.add("I051"); //REG
            listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
            listValuesRecord.add(""); //COD_AGL
            // This reads the current rs_queRegI050 row. It must be called while gerarRegistroI050
            // is positioned on an account.
            listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

            insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
            qtdRegI051 = BigDecimal.ONE;
        } else {
            try {
                // The result-closing account (CODCTACTBENCRES) skips the cost-center query. The
                // same test is repeated below so next() runs only on a result set opened for this
                // account.
                if (BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0) {
                    queRegI051.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                    queRegI051.setNamedParameter("DTINI", dtRefInicial);
                    // The end date is the last instant of the last day of dtFinal's month. A final
                    // date mid-month still covers the whole month.
                    queRegI051.setNamedParameter("DTFIM", TimeUtils.getFinalPeriodo(TimeUtils.getFinalPeriodo(parametro.getDtFinal(), TimeUtils.TipoPeriodo.MES), TimeUtils.TipoPeriodo.DIA));
                    queRegI051.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")));

                    rs_queRegI051 = queRegI051.executeQuery();
                }

                // When the query ran, one I051 is written per cost-center row.
                if (BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")).compareTo(empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES")) != 0 && rs_queRegI051.next()) {
                    do {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        listValuesRecord.clear();
                        listValuesRecord.add("I051"); //REG
                        listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
                        listValuesRecord.add(rs_queRegI051.getBigDecimal("CODCENCUS") == null ? "" : rs_queRegI051.getBigDecimal("CODCENCUS").toString()); //COD_AGL
                        listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

                        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                        qtdRegI051 = qtdRegI051.add(BigDecimal.ONE);
                    } while (rs_queRegI051.next());


                } else {
                    // This is reached for the result-closing account or when no cost-center row
                    // exists. One I051 with COD_AGL "0" is still written.
                    listValuesRecord.clear();
                    listValuesRecord.add("I051"); //REG
                    listValuesRecord.add(StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CODINSTRESP"))); //COD_CCUS
                    listValuesRecord.add("0"); //COD_AGL
                    listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI050.getString("CODCTAREF"))); //COD_CTA_REF

                    insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                    qtdRegI051 = BigDecimal.ONE;
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegI051);
            }
        }

        return qtdRegI051;
    }

    private BigDecimal gerarRegistroI052() throws Exception {
        BigDecimal qtdRegI052 = BigDecimal.ZERO;

        try {
            queRegI052.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
            // The demonstration codes are looked up for the account on the current rs_queRegI050
            // row.
            queRegI052.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI050.getBigDecimal("CODCTACTB")));

            rs_queRegI052 = queRegI052.executeQuery();
            while (rs_queRegI052.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();
                listValuesRecord.add("I052"); //REG
                listValuesRecord.add(""); //COD_CCUS
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI052.getString("CODDMT")).trim()); //COD_DEM

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
                qtdRegI052 = qtdRegI052.add(BigDecimal.ONE);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI052);
        }

        return qtdRegI052;
    }

    private void gerarRegistroI075() throws Exception {
        BigDecimal qtdRegI075 = BigDecimal.ZERO;

        try {

            rs_queRegI075 = queRegI075.executeQuery();
            while (rs_queRegI075.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                listValuesRecord.add("I075"); //REG
                // CODHISTCTB must not be null. toString() on a null value throws here.
                listValuesRecord.add(rs_queRegI075.getBigDecimal("CODHISTCTB").toString()); //COD_HIST
                // Pipes are removed because the SPED line layout uses "|" as its field separator.
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI075.getString("HISTORICO")).replaceAll("\\|", "").trim()); //HIST

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI075 = qtdRegI075.add(BigDecimal.ONE);
            }

            totalizarRegistro(parametro.getFormaEscrituracao(), "I075", qtdRegI075);
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI075);
        }
    }

    private void gerarRegistroI100() throws Exception {
        BigDecimal qtdRegI100 = BigDecimal.ZERO;

        try {

            queRegI100.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegI100.setNamedParameter("DTFIM", parametro.getDtFinal());

            rs_queRegI100 = queRegI100.executeQuery();
            while (rs_queRegI100.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                listValuesRecord.clear();

                listValuesRecord.add("I100"); //REG
                listValuesRecord.add(rs_queRegI100.getTimestamp("DTINCALT") == null ? ""
                        : FORMAT_DATE_DDMMYYYY.format(rs_queRegI100.getTimestamp("DTINCALT"))); //DT_ALT
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI100.getString("CODCENCUS"))); //COD_CCUS
                listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegI100.getString("DESCRCENCUS"))); //CENTRO_CUSTO

                insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

                qtdRegI100 = qtdRegI100.add(BigDecimal.ONE);
            }

            totalizarRegistro(parametro.getFormaEscrituracao(), "I100", qtdRegI100);
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI100);
        }
    }

    private void calcularRegistroI150(List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI150 = BigDecimal.ZERO;
        // This field is reset before the month loop. The I155 total below is read from it after
        // all periods are generated.
        qtdRegI155 = BigDecimal.ZERO;

        // Only the month fields are compared, so the loop walks month numbers between the two
        // dates.
        int mesInicial = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH);
        int mesFinal = TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH);

        Timestamp dtInicial = null;
        Timestamp dtFinal = null;
        Timestamp dtInicialComMesAdicionado;

        for (int mes = mesInicial; mes <= mesFinal; mes++) {
            BackgroundProcess.getInstance().isCanceledProcess();

            if (mes == mesInicial) {
                dtInicial = parametro.getDtInicial();
            } else {
                // Every month after the first starts on day 1. The offset is added to the
                // requested start and then moved to the start of that month. For example, a start
                // on the 15th with offset 1 gives the 1st of the next month.
                dtInicialComMesAdicionado = new Timestamp(TimeUtils.add(parametro.getDtInicial().getTime(), mes - mesInicial, Calendar.MONTH));
                dtInicial = TimeUtils.getInicioPeriodo(dtInicialComMesAdicionado, TimeUtils.TipoPeriodo.MES);
            }

            if (mes == mesFinal) {
                dtFinal = parametro.getDtFinal();
            } else {
                // Only the last month ends on the requested final date. Earlier months end on
                // their last day.
                dtFinal = TimeUtils.getFinalPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
            }
            qtdRegI150 = qtdRegI150.add(gerarRegistroI150(dtInicial, dtFinal, listRegistros));
        }

        totalizarRegistro(parametro.getFormaEscrituracao(), "I150", qtdRegI150);

        if (this.registroMarcado("I155", listRegistros)) {
            totalizarRegistro(parametro.getFormaEscrituracao(), "I155", qtdRegI155);
        }
    }

    private BigDecimal gerarRegistroI150(Timestamp dtInicial, Timestamp dtFinal, List<String> listRegistros) throws Exception {
        BigDecimal qtdRegI150 = BigDecimal.ZERO;

        // An I150 is written only when the period overlaps the requested range. Unless
        // existeSituacaoEspecial is set, the period must also end on or before the requested final
        // date. Otherwise nothing is written and 0 is returned.
        if ((!(TimeUtils.compareOnlyDates(dtInicial, parametro.getDtFinal()) <= 0 && TimeUtils.compareOnlyDates(dtFinal, parametro.getDtInicial()) >= 0 && (existeSituacaoEspecial || TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) <= 0)))) {
            return qtdRegI150;
        }

        Timestamp dtFim;

        // This clamps DT_FIM to the requested final date when a special situation lets a later
        // period end through.
        if (TimeUtils.compareOnlyDates(dtFinal, parametro.getDtFinal()) > 0) {
            dtFim = parametro.getDtFinal();
        } else {
            dtFim = dtFinal;
        }

        listValuesRecord.clear();
        listValuesRecord.add("I150"); //REG
        listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtInicial)); //DT_INI
        listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim)); //DT_FIM

        insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

        if (this.registroMarcado("I155", listRegistros)) {
            gerarRegistroI155(dtInicial, dtFim);
        }

        qtdRegI150 = BigDecimal.ONE;

        return qtdRegI150;
    }

    private void gerarRegistroI155(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Timestamp dtInicioMes = TimeUtils.getInicioPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
        Timestamp dtFimMes = TimeUtils.getFinalPeriodo(dtFinal, TimeUtils.TipoPeriodo.MES);
        // The end of the day is used so that movements timestamped during the final day are
        // included.
        Timestamp dtFimDia = TimeUtils.getFinalPeriodo(dtFinal, TimeUtils.TipoPeriodo.DIA);

        try {
            queRegI155.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegI155.setNamedParameter("DTINI", dtInicioMes);
            queRegI155.setNamedParameter("DTFIM", dtFimDia);
            queRegI155.setNamedParameter("CODCTAZERAMENTO", empresaContabilidadeVO.asBigDecimalOrZero("CODCTACTBENCRES"));

            rs_queRegI155 = queRegI155.executeQuery();
            while (rs_queRegI155.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // Whole month: the row already holds the balance; otherwise it is recalculated for the partial period
                if (TimeUtils.compareOnlyDates(dtInicial, dtInicioMes) == 0 && TimeUtils.compareOnlyDates(dtFinal, dtFimMes) == 0) {
                    inserirRegistroI155(rs_queRegI155);
                } else {
                    // For a partial month, balances are taken from the month of dtInicial through
                    // the first day of the month of dtFinal. Movements run from dtInicial to the
                    // end of the dtFinal day. For a period of the 10th to the 20th of a month,
                    // both reference dates are the 1st of that month and movements cover days 10
                    // through 20.
                    queSaldoPeriodo.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                    queSaldoPeriodo.setNamedParameter("DTREFINI", dtInicioMes);
                    queSaldoPeriodo.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFinal, TimeUtils.TipoPeriodo.MES));
                    queSaldoPeriodo.setNamedParameter("DTMOVINI", dtInicial);
                    queSaldoPeriodo.setNamedParameter("DTMOVFIM", dtFimDia);
                    queSaldoPeriodo.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI155.getBigDecimal("CODCTACTB")));
                    queSaldoPeriodo.setNamedParameter("CODCENCUS", BigDecimalUtil.getValueOrZero(rs_queRegI155.getBigDecimal("CODCENCUS")));
                    rs_queSaldoPeriodo = queSaldoPeriodo.executeQuery();
                    // Only the first balance row is used. If the query returns no row, no I155
                    // line is written for that account and cost center.
                    if (rs_queSaldoPeriodo.next()) {
                        inserirRegistroI155(rs_queSaldoPeriodo);
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegI155);
            // The balance result set is closed here as well, since it is opened inside the loop.
            JdbcUtils.closeResultSet(rs_queSaldoPeriodo);
        }
    }
}
