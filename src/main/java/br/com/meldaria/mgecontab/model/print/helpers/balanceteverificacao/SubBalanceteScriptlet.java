/*
 * Report scriptlet that, before the report fills, uses Boolean report parameters to decide which
 * group starts a new page. SALTFOLHAGRAU takes priority and puts the page break on the CTA group.
 * Otherwise SALTFOLHACR puts it on the "Centro de Resultado" or "Projeto" group, chosen by the Q_*
 * options.
 */
package br.com.meldaria.mgecontab.model.print.helpers.balanceteverificacao;

import net.sf.jasperreports.engine.JRAbstractScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.fill.JRFillGroup;

public class SubBalanceteScriptlet extends JRAbstractScriptlet {


    /**
     * The other lifecycle callbacks do nothing; only beforeReportInit changes the groups.
     */
    @Override
    public void afterColumnInit() throws JRScriptletException {
    }

    @Override
    public void afterDetailEval() throws JRScriptletException {
    }

    @Override
    public void afterGroupInit(String groupName) throws JRScriptletException {
    }

    @Override
    public void afterPageInit() throws JRScriptletException {
    }

    @Override
    public void afterReportInit() throws JRScriptletException {
    }

    @Override
    public void beforeColumnInit() throws JRScriptletException {
    }

    @Override
    public void beforeDetailEval() throws JRScriptletException {
    }

    @Override
    public void beforeGroupInit(String groupName) throws JRScriptletException {
    }

    @Override
    public void beforePageInit() throws JRScriptletException {
    }

    @Override
    public void beforeReportInit() throws JRScriptletException {

        //Parâmetros
        Boolean saltFolhaGrau = (Boolean) getParameterValue("SALTFOLHAGRAU");
        Boolean saltFolhaQuebra = (Boolean) getParameterValue("SALTFOLHACR");
        Boolean quebrarCr = (Boolean) getParameterValue("Q_CR");
        Boolean quebrarCrProj = (Boolean) getParameterValue("Q_CRandPROJ");
        Boolean quebrarCrCombProjCont = (Boolean) getParameterValue("Q_CRCombPROJConta");
        Boolean quebrarProj = (Boolean) getParameterValue("Q_PROJ");
        Boolean quebrarProjCr = (Boolean) getParameterValue("Q_PROJandCR");
        Boolean quebrarProjCombCrCont = (Boolean) getParameterValue("Q_PROJCombCRConta");

        // When this is true, the SALTFOLHACR branch is skipped even if that parameter is also
        // true.
        if (saltFolhaGrau) {
            for (JRFillGroup group : this.groups) {
                if ("CTA".equals(group.getName())) {
                    group.setStartNewPage(saltFolhaGrau);
                }
            }
        } else if (saltFolhaQuebra) {
            String groupName;

            // The three Q_CR* options are checked before the Q_PROJ* ones: with Q_CR and Q_PROJ
            // both true, the "Centro de Resultado" group gets the break.
            if (quebrarCr || quebrarCrProj || quebrarCrCombProjCont) {
                groupName = "Centro de Resultado";
            } else if (quebrarProj || quebrarProjCr || quebrarProjCombCrCont) {
                groupName = "Projeto";
            } else {
                // No break option is set, so no group is changed and page breaks stay as the
                // report design defines them.
                return;
            }
            // Names must match the report design's group names exactly; a name that matches no
            // group changes nothing.
            for (JRFillGroup group : this.groups) {
                if (groupName.equals(group.getName())) {
                    group.setStartNewPage(saltFolhaQuebra);
                }
            }
        }

    }

}
