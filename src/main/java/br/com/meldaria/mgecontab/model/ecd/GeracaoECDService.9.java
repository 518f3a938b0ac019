package br.com.meldaria.mgecontab.model.ecd;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeracaoECDService {

	private GeracaoECDBean parametro;

	private NativeSql queDadosEmpresa, queRegJ800, queRegJ930;

	private ResultSet rs_queDadosEmpresa, rs_queRegI012;

	/**
	 * Sorted by timestamp. When there is more than one entry, file names use the period dates
	 * instead of today's date.
	 */
	private Map<Timestamp, DadosSituacaoEspecial> mapSituacoesEspeciais = new TreeMap();

	/**
	 * TreeMap keeps the totals ordered by key, which fixes the order of the 9900 lines.
	 */
	private Map<String, TotalizadorBean> mapTotalRegistros = new TreeMap();

	private Map<String, TotalizadorBean> mapTotalRegistros_Z = new TreeMap();

	private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar = new HashMap();

	private List<String> listRegistros = new ArrayList<>();

	private List<String> listValuesRecord = new ArrayList();

	private List<QueMReg9900Bean> queMReg9900 = new ArrayList<>();

	private BufferedWriter writer, writer_Z;

	private File folderTemp;

	private File file;

	private File file_Z;

	private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");

	private static final String PATH_BASE = "Contabilidade" + File.separator + "ecd";

	private static final String PATH_TEMP = "Contabilidade" + File.separator + "ecd" + File.separator
			+ "Arquivos_Temporarios_";

	/**
	 * valor is the number of months per period and always divides 12. tipo is the letter used to
	 * choose the period.
	 */
	private enum Periodo {
		MENSAL(1, "M"), BIMESTRAL(2, "B"), TRIMESTRAL(3, "T"), SEMESTRAL(6, "S"), ANUAL(12, "A");

		private int valor;
		private String tipo;

		Periodo(int valor, String tipo) {
			this.valor = valor;
			this.tipo = tipo;
		}

		public int getValor() {
			return valor;
		}

		public String getTipo() {
			return tipo;
		}
	};

	/**
	 * The SQL result must have exactly as many columns as the configured razão auxiliar columns,
	 * and every column label must be one of the configured keys. rs_queRegI012 must be on a row,
	 * because the messages read CODRAZAUX from it.
	 */
	private void validarEstrutura(ResultSet rset) throws Exception {
		ResultSetMetaData metaData = rset.getMetaData();
		int numColumns = metaData.getColumnCount();

		if (numColumns != mapDadosConfigRazaoAuxiliar.size()) {
			throw new Exception(
					"O resultado da instru\u00e7\u00e3o SQL trouxe um n\u00famero diferente de colunas com rela\u00e7\u00e3o ao cadastro de colunas na Raz\u00e3o Auxiliar."
							+ " Verifique o C\u00f3d. Raz\u00e3o Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"),
					new Throwable("QtdColunaInvalida"));
		}

		for (int i = 0; i < numColumns; i++) {
			BackgroundProcess.getInstance().isCanceledProcess();

			String nomeColuna = metaData.getColumnLabel(i + 1);

			if (!mapDadosConfigRazaoAuxiliar.containsKey(nomeColuna)) {
				throw new Exception("O resultado da instru\u00e7\u00e3o SQL trouxe uma coluna que n\u00e3o est\u00e1 cadastrada"
						+ " na tabela Detalhes de Configura\u00e7\u00e3o para Raz\u00e3o Auxiliar" + " (TCBCRAD). Coluna: "
						+ nomeColuna + "." + " Verifique o C\u00f3d. Raz\u00e3o Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"),
						new Throwable("ColunaInvalida"));
			}
		}
	}

	/**
	 * Counts calendar months from dtIni to dtFim, both ends included, ignoring the day of month.
	 * For example, month 11 of one year to month 2 of the next gives 202311 and 202402, which
	 * counts 4. The count is 0 when the start month is after the end month.
	 */
	private int getQtdMeses(Timestamp dtIni, Timestamp dtFim) throws Exception {
		int result = 0, anoIni, mesIni, anoFim, mesFim, anoMes1, anoMes2, aux = 0;

		anoIni = TimeUtils.getValueFieldTimestamp(dtIni, Calendar.YEAR);
		anoFim = TimeUtils.getValueFieldTimestamp(dtFim, Calendar.YEAR);
		mesIni = TimeUtils.getValueFieldTimestamp(dtIni, Calendar.MONTH) + 1;
		mesFim = TimeUtils.getValueFieldTimestamp(dtFim, Calendar.MONTH) + 1;

		// ano e mes concatenados no formato AAAAMM
		anoMes1 = Integer.parseInt(StringUtils.stringZero(anoIni, 4)
				+ StringUtils.stringZero(mesIni, 2));

		anoMes2 = Integer.parseInt(StringUtils.stringZero(anoFim, 4)
				+ StringUtils.stringZero(mesFim, 2));

		if (anoMes1 > 0 && anoMes2 > 0 && anoMes1 <= anoMes2) {
			// aux is set to -1 before result is incremented, so the last month is still counted
			// before the loop stops.
			while (aux != -1) {
				if (mesIni == mesFim && anoIni == anoFim) {
					aux = -1;
				}
				result++;
				if (++mesIni == 13) {
					mesIni = 1;
					anoIni++;
				}
			}
		}
		return result;
	}

	private ResultSet abreQueRegJ800() throws Exception {
		ResultSet result = null;
		queRegJ800.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		result = queRegJ800.executeQuery();
		return result;
	}

	private ResultSet abreQueRegJ930() throws Exception {
		ResultSet result = null;

		queRegJ930.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegJ930.setNamedParameter("DTINICIO", parametro.getDtInicial());
		queRegJ930.setNamedParameter("DTFIM", parametro.getDtFinal());

		result = queRegJ930.executeQuery();
		return result;
	}

	/**
	 * The query runs only once and its cursor is moved to the first row. Later calls reuse that
	 * same row.
	 */
	private ResultSet getDadosEmpresa() throws Exception {
		if (rs_queDadosEmpresa == null) {
			queDadosEmpresa.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queDadosEmpresa = queDadosEmpresa.executeQuery();

			rs_queDadosEmpresa.next();
		}
		return rs_queDadosEmpresa;
	}

	private void processarPeriodo(boolean isRegistroI350, List<String> listRegistros, Periodo periodo) throws Exception {
		Timestamp dtInicial = null, dtFinal = null;
		int mesInicial, mesFinal;

		int ano = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.YEAR);

		if (periodo.getTipo().equals(Periodo.MENSAL.getTipo())) {
			mesInicial = TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH);
			mesFinal = TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH);
			// Calendar.MONTH is 0-based and the year is always taken from the initial date. The
			// first slice starts on the given initial date, the last one ends on the given final
			// date, and the slices in between cover whole months.
			for (int mes = mesInicial; mes <= mesFinal; mes++) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (mes == mesInicial) {
					dtInicial = parametro.getDtInicial();
				} else {
					dtInicial = TimeUtils.buildData(1, mes, TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(),
							Calendar.YEAR));
				}

				if (mes == mesFinal) {
					dtFinal = parametro.getDtFinal();
				} else {
					dtFinal = TimeUtils.getFinalPeriodo(dtInicial, TimeUtils.TipoPeriodo.MES);
				}

				if (isRegistroI350) {
					gerarRegistroI355(dtInicial, dtFinal);
				} else {
					gerarRegistroJ005(dtInicial, dtFinal, listRegistros);
				}
			}
		} else {
			// Period ends fall on months valor, 2*valor and so on up to 12, so TRIMESTRAL gives
			// ends at months 3, 6, 9 and 12. Each start after the first is the day after the
			// previous end.
			for (int mes = periodo.getValor(); mes <= 12; mes += periodo.getValor()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				dtInicial = (dtFinal == null ? TimeUtils.buildData(1, 0, ano)
						: new Timestamp(TimeUtils.add(TimeUtils.getDayStart(dtFinal.getTime()), 1, Calendar.DATE)));
				dtFinal = TimeUtils.getFinalPeriodo(TimeUtils.buildData(1, mes - 1, ano), TimeUtils.TipoPeriodo.MES);

				if (periodo.getTipo().equals(Periodo.MENSAL.getTipo())) {
					if (TimeUtils.getValueFieldTimestamp(parametro.getDtInicial(), Calendar.MONTH) == TimeUtils
							.getValueFieldTimestamp(dtInicial, Calendar.MONTH)) {
						dtInicial = parametro.getDtInicial();
					}
					if (TimeUtils.getValueFieldTimestamp(parametro.getDtFinal(), Calendar.MONTH) == TimeUtils
							.getValueFieldTimestamp(dtFinal, Calendar.MONTH)) {
						dtFinal = parametro.getDtFinal();
					}
				}

				if (isRegistroI350) {
					gerarRegistroI355(dtInicial, dtFinal);
				} else {
					gerarRegistroJ005(dtInicial, dtFinal, listRegistros);
				}
			}
		}
	}

	/**
	 * Forma "Z" keeps its own totals so its file is counted apart from the main file.
	 */
	private Map<String, TotalizadorBean> getMapTotalizador(String formaEscrituracao) throws Exception {
		return ("Z".equals(formaEscrituracao) ? mapTotalRegistros_Z : mapTotalRegistros);
	}

	/**
	 * A zero count is skipped, so a registro with no lines never gets an entry and never gets a
	 * 9900 line. The bloco is the first character of the registro code.
	 */
	private void totalizarRegistro(String formaEscrituracao, String registro, BigDecimal quantidade) throws Exception {
		if (quantidade.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		String key = formaEscrituracao + "-" + registro;

		TotalizadorBean totalizadorBean = null;
		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);

		if (mapTotalRegistros.containsKey(key)) {
			totalizadorBean = mapTotalRegistros.get(key);
			totalizadorBean.setQuantidade(totalizadorBean.getQuantidade().add(quantidade));
		} else {
			totalizadorBean = new TotalizadorBean();
			totalizadorBean.setFormaEscrituracao(formaEscrituracao);
			totalizadorBean.setBloco(registro.substring(0, 1));
			totalizadorBean.setRegistro(registro);
			totalizadorBean.setQuantidade(quantidade);

			mapTotalRegistros.put(key, totalizadorBean);
		}
	}

	/**
	 * Adds the counts of this bloco whose registro code sorts at or after the given one, using
	 * string comparison.
	 */
	private BigDecimal totalizarIndDad(String formaEscrituracao, String bloco, String registro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);
		for (Map.Entry<String, TotalizadorBean> map : mapTotalRegistros.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			TotalizadorBean totalizadorBean = map.getValue();
			if (totalizadorBean.getFormaEscrituracao().equals(formaEscrituracao)
					&& totalizadorBean.getBloco().equals(bloco)
					&& totalizadorBean.getRegistro().compareTo(registro) >= 0) {
				result = result = result.add(totalizadorBean.getQuantidade());
			}
		}
		return result;
	}

	/**
	 * Besides returning the bloco total, this appends one 9900 entry per registro of the bloco.
	 * The entries follow the TreeMap key order.
	 */
	private BigDecimal totalizarBloco(String formaEscrituracao, String bloco, List<QueMReg9900Bean> queMReg9900)
			throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		Map<String, TotalizadorBean> mapTotalRegistros = getMapTotalizador(formaEscrituracao);

		for (Map.Entry<String, TotalizadorBean> map : mapTotalRegistros.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			TotalizadorBean totalizadorBean = map.getValue();
			if (totalizadorBean.getFormaEscrituracao().equals(formaEscrituracao)
					&& totalizadorBean.getBloco().equals(bloco)) {
				gravarRegistro9900(totalizadorBean.getRegistro(), totalizadorBean.getQuantidade(), queMReg9900);
				result = result.add(totalizadorBean.getQuantidade());
			}
		}
		return result;
	}

	private void gravarRegistro9900(String registro, BigDecimal quantidade, List<QueMReg9900Bean> queMReg9900)
			throws Exception {

		QueMReg9900Bean reg9900Bean = new QueMReg9900Bean();
		reg9900Bean.setRegistro("9900");
		reg9900Bean.setRegistroBloco(registro);
		reg9900Bean.setQuantidade(quantidade);

		queMReg9900.add(reg9900Bean);
	}

	/**
	 * Writes a two-field line, the registro and its count, into the file of the current forma.
	 */
	private void gerarTotalizador(String registro, BigDecimal quantidade) throws Exception {
		listValuesRecord.clear();

		listValuesRecord.add(registro);
		listValuesRecord.add(quantidade.toString());

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * The temp folder is created once per process id and then reused. The "Z" file name also takes
	 * CTACTB from the current I012 row, so that cursor must be positioned first. An existing file
	 * with the same name is replaced by an empty one.
	 */
	private File createFile(String extensao, boolean isGeracaoZ) throws Exception {
		if (folderTemp == null) {
			folderTemp = new File(SWRepositoryUtils.getBaseFolder(), PATH_TEMP + parametro.getIdProc());
			if (!folderTemp.exists()) {
				folderTemp.mkdirs();
			}
		}

		File arquivo = null;

		if (isGeracaoZ) {
			if (mapSituacoesEspeciais.size() > 1) {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial()) + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal()) + "_" + parametro.getIdProc()
								+ "_" + StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")) + "_Z" + extensao);
			} else {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + "_"
								+ StringUtils.getNullAsEmpty(rs_queRegI012.getString("CTACTB")) + "_Z" + extensao);
			}
			file_Z = arquivo;
		} else {
			if (mapSituacoesEspeciais.size() > 1) {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial()) + "_"
								+ FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal()) + "_" + parametro.getIdProc()
								+ extensao);
			} else {
				arquivo = new File(folderTemp,
						parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
								+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc()
								+ extensao);
			}
			file = arquivo;
		}

		if (arquivo.exists()) {
			arquivo.delete();
			arquivo.createNewFile();
		} else if (!arquivo.exists()) {
			arquivo.createNewFile();
		}

		return arquivo;
	}

	private void adicionarArquivo(File file, ZipOutputStream out, byte[] buf) throws Exception {
		FileInputStream in = null;

		try {
			in = new FileInputStream(file);
			// The entry is named by the file name alone, without folders. The same buffer is
			// reused for every file.
			out.putNextEntry(new ZipEntry(file.getName()));

			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			out.closeEntry();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Every file in the temp folder goes into one zip in the base folder. The finally block then
	 * deletes the temp files and the folder, even when zipping fails. Any failure surfaces only as
	 * the message below.
	 */
	private String gerarArquivoUnico() throws Exception {
		String nomeArquivoCompactado = parametro.getType() + "_" + parametro.getCodEmpresa() + "_"
				+ FORMAT_DATE_DDMMYYYY.format(TimeUtils.getNow()) + "_" + parametro.getIdProc() + ".zip";
		File zipFile = null;
		ZipOutputStream out = null;

		File folderBase = new File(SWRepositoryUtils.getBaseFolder(), PATH_BASE);

		try {
			zipFile = new File(folderBase, nomeArquivoCompactado);
			out = new ZipOutputStream(new FileOutputStream(zipFile));

			byte[] buf = new byte[1024];

			for (File file : folderTemp.listFiles()) {
				adicionarArquivo(file, out, buf);

				file.delete();
			}
		} catch (Exception e) {
			throw new Exception("N\u00e3o foi poss\u00edvel compactar o arquivo.");
		} finally {
			if (out != null) {
				out.close();
			}
			if (folderTemp != null) {
				for (File file : folderTemp.listFiles()) {
					file.delete();
				}
				folderTemp.delete();
			}
		}
		return nomeArquivoCompactado;
	}

	/**
	 * The sign is removed, and every "." is dropped from the formatted text.
	 */
	private String formatBigDecimalAbsValue(BigDecimal value) throws Exception {
		return BigDecimalUtil.toCurrency((value.abs())).replace(".", "");
	}

	/**
	 * The complete razão social is preferred. Otherwise RAZAOSOCIAL is used, or an empty string
	 * when it is null.
	 */
	private String getRazaoSocial() throws Exception {
		String result = "";

		if (StringUtils.isNotEmpty(getDadosEmpresa().getString("RAZAOSOCIALCOMPLETA"))) {
			result = getDadosEmpresa().getString("RAZAOSOCIALCOMPLETA");
		} else {
			result = StringUtils.getNullAsEmpty(getDadosEmpresa().getString("RAZAOSOCIAL"));
		}
		return result;
	}

	private void insereLinhaLocal(List<String> list, String formaEscrituracao) throws Exception {
		BackgroundProcess.getInstance().isCanceledProcess();

		if ("Z".equals(formaEscrituracao)) {
			insereLinhaTXT(writer_Z, list);
		} else {
			insereLinhaTXT(writer, list);
		}
	}

	private void insereLinhaTXT(BufferedWriter writer, List<String> list) throws Exception {
		if (list.size() > 0) {
			// Fields are wrapped in pipes, so ["9900", "5"] becomes "|9900|5|". An empty list
			// writes nothing.
			String strLinha = "|".concat(StringUtils.joinArray(list.toArray(), "|")).concat("|");
			writeln(writer, strLinha);
		}
	}

	/**
	 * Each line ends with CRLF. When there is no writer for the current forma, the line is dropped
	 * without error.
	 */
	private void writeln(BufferedWriter fIO, String line) throws Exception {
		if (fIO == null) {
			return;
		}
		fIO.write(line);
		fIO.write("\r\n");
	}

	/**
	 * Writes the text with no line break, into the "Z" file or the main file according to the
	 * forma de escrituração.
	 */
	private void insereLinhaTXTSemQuebra(String line) throws Exception {

		if ("Z".equals(parametro.getFormaEscrituracao())) {
			write(writer_Z, line);
		} else {
			write(writer, line);
		}
	}

	private void write(BufferedWriter fIO, String line) throws Exception {
		if (fIO == null) {
			return;
		}
		fIO.write(line);
	}

	/**
	 * Returns null for an unknown tipo.
	 */
	private Periodo getPeriodo(String tipo) throws Exception {
		Periodo result = null;

		if (Periodo.MENSAL.getTipo().equals(tipo)) {
			result = Periodo.MENSAL;
		} else if (Periodo.BIMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.BIMESTRAL;
		} else if (Periodo.TRIMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.TRIMESTRAL;
		} else if (Periodo.SEMESTRAL.getTipo().equals(tipo)) {
			result = Periodo.SEMESTRAL;
		} else if (Periodo.ANUAL.getTipo().equals(tipo)) {
			result = Periodo.ANUAL;
		}

		return result;
	}

	private class DadosAuxRegistros {
		private BigDecimal saldoFimMes;
		private String indDebitoCredito;
	}

	/**
	 * Translates the stored code to the code written in the file. Values that are not mapped,
	 * including the empty string from null, are returned unchanged.
	 */
	private String getCodIseForECD(String codIse) {

		String result = StringUtils.getNullAsEmpty(codIse);

		if("1".equals(result)) {
			result = "4";
		} else if ("2".equals(result)) {
			result = "2";
		} else if ("3".equals(result) || "4".equals(result)) {
			result = "3";
		} else if ("5".equals(result) || "6".equals(result)) {
			result = "1";
		} else if ("7".equals(result)) {
			result = "5";
		} else if ("0".equals(result)) {
			result = "6";
		}
		return result;
	}
}
