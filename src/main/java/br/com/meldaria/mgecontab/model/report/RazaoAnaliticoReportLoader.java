/*
 * Loads one of two bundled JRXML designs from the classpath and compiles it into a JasperReport.
 */
package br.com.meldaria.mgecontab.model.report;

import java.io.InputStream;

import net.sf.jasperreports.compilers.JRGroovyCompiler;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Classe responsável por fazer o respectivo load do relatorio Razão Analitico.
 */
public class RazaoAnaliticoReportLoader {

    public static JasperReport loadRazaoJasperDesign(boolean printDocumento) throws Exception {
        // true loads razaoAnalitico.jrxml, false loads razaoAnaliticoSemDocumento.jrxml; both are
        // resolved relative to this class's package.
        String reportFile = printDocumento ? "razaoAnalitico.jrxml" : "razaoAnaliticoSemDocumento.jrxml";
        JasperDesign design;
        try (InputStream modelo = RazaoAnaliticoReportLoader.class.getResourceAsStream(reportFile)) {
            design = JRXmlLoader.load(modelo);
        }
        // Compiled anew on every call, with Groovy as the expression language; nothing is cached.
        JRCompiler comp = new JRGroovyCompiler();
        return comp.compileReport(design);
    }
}
