// Stand-in for the ERP host's AgendamentoRelatorioHelper: fills a report from a data source (the
// facade's connection is its REPORT_CONNECTION) and answers it exported in the report's format.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.Map;

import br.com.meldaria.jape.EntityFacade;

import net.sf.jasperreports.engine.JRDataSource;

public class AgendamentoRelatorioHelper {

	public static byte[] getPrintableReport(Report report, Map<String, Object> params, BigDecimal userId, EntityFacade facade, JRDataSource dataSource) throws Exception {
		return report.export(report.buildJasperPrint(params, dataSource, facade.getJdbcWrapper().getConnection()));
	}
}
