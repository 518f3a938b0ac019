// Stand-in for the ERP host's Report: a JasperReports template (the first file loaded; any other
// file is a compiled subreport handed in as the parameter of its report name), filled from a data
// source or from its own query, and exported as PDF or, with format 'X', as XLS.
package br.com.meldaria.modelcore.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import com.meldaria.util.SessionFile;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.fill.JRGzipVirtualizer;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

public class Report {

	private final JasperReport jasperReport;
	private final Map<String, Object> subreports = new HashMap<String, Object>();
	private char format = 'P';
	private boolean useVirtualization;
	private final VirtualData virtualData = new VirtualData();

	private Report(JasperReport jasperReport) {
		this.jasperReport = jasperReport;
	}

	public static Report load(Collection<byte[]> jrxmls) throws Exception {
		Report report = null;
		for (byte[] jrxml : jrxmls) {
			JasperReport compiled = JasperCompileManager.compileReport(new ByteArrayInputStream(jrxml));
			if (report == null) {
				report = new Report(compiled);
			} else {
				report.subreports.put(compiled.getName(), compiled);
			}
		}
		return report;
	}

	public void setFormat(char format) {
		this.format = format;
	}

	public char getFormat() {
		return format;
	}

	public void setUseVirtualization(boolean useVirtualization) {
		this.useVirtualization = useVirtualization;
	}

	public VirtualData getVirtualData() {
		return virtualData;
	}

	/** Fills from the data source; the connection is the report's REPORT_CONNECTION. */
	public JasperPrint buildJasperPrint(Map<String, Object> params, JRDataSource dataSource, Connection conn) throws Exception {
		Map<String, Object> all = parameters(params);
		all.put(JRParameter.REPORT_CONNECTION, conn);
		return JasperFillManager.fillReport(jasperReport, all, dataSource);
	}

	/** Fills with the template's own query and keeps the exported file in the virtual data. */
	public void fill(Map<String, Object> params, Connection conn) throws Exception {
		Map<String, Object> all = parameters(params);
		JRGzipVirtualizer virtualizer = useVirtualization ? new JRGzipVirtualizer(50) : null;
		try {
			if (virtualizer != null) {
				all.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
			}
			JasperPrint print = JasperFillManager.fillReport(jasperReport, all, conn);
			String nome = virtualData.nomeVisualizacao != null ? virtualData.nomeVisualizacao : jasperReport.getName();
			virtualData.fileReport = format == 'X' ? SessionFile.createSessionFile(nome + ".xls", "application/vnd.ms-excel", export(print))
					: SessionFile.createSessionFile(nome + ".pdf", "application/pdf", export(print));
		} finally {
			if (virtualizer != null) {
				virtualizer.cleanup();
			}
		}
	}

	/** The filled report in this report's format. */
	public byte[] export(JasperPrint print) throws Exception {
		if (format != 'X') {
			return JasperExportManager.exportReportToPdf(print);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JRXlsExporter exporter = new JRXlsExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(out));
		exporter.exportReport();
		return out.toByteArray();
	}

	private Map<String, Object> parameters(Map<String, Object> params) {
		Map<String, Object> all = new HashMap<String, Object>(subreports);
		all.putAll(params);
		return all;
	}

	/** The name of the viewed file and the file a fill produced. */
	public static class VirtualData {
		private String nomeVisualizacao;
		private SessionFile fileReport;

		public void setNomeVisualizacao(String nomeVisualizacao) {
			this.nomeVisualizacao = nomeVisualizacao;
		}

		public SessionFile getFileReport() {
			return fileReport;
		}
	}
}
