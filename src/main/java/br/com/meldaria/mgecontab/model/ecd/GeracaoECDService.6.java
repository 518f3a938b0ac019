package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.MapUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeracaoECDService {

	private JdbcWrapper jdbc;

	private GeracaoECDBean parametro;

	private NativeSql queTCBISE;
	private NativeSql queTCBCRAD;
	private NativeSql queRegJ100;
	private NativeSql queRegJ100P;

	private ResultSet rs_queTCBISE;
	private ResultSet rs_queRegI012;
	private ResultSet rs_queTCBCRA;
	private ResultSet rs_queTCBCRAD;
	private ResultSet rs_queRegJ100;
	private ResultSet rs_queRegJ800;
	private ResultSet rs_queRegJ930;

	private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar = new HashMap<String, DetalheConfigRazaoAuxiliarBean>();
	private List<String> listRegistros = new ArrayList<String>();
	private List<String> listValuesRecord = new ArrayList<String>();

	private boolean gerouRegistroJ001 = false;
	private String keyAnterior;
	private DynamicVO empresaContabilidadeVO;

	private BigDecimal qtdRegI510 = BigDecimal.ZERO;
	private BigDecimal qtdRegI550 = BigDecimal.ZERO;
	private BigDecimal qtdRegI555 = BigDecimal.ZERO;
	private BigDecimal qtdRegJ800 = BigDecimal.ZERO;

	private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");

	/**
	 * Combined with the base folder and company code, e.g. company 12 gives
	 * <base>/Contabilidade/arquivoJ800/empresa12.
	 */
	private static final String PATH_DEFAULT_J800 = File.separator + "Contabilidade" + File.separator + "arquivoJ800" + File.separator + "empresa";

	private enum Periodo {
		/**
		 * valor is the number of months in one period.
		 */
		MENSAL(1, "M"), BIMESTRAL(2, "B"), TRIMESTRAL(3, "T"), SEMESTRAL(6, "S"), ANUAL(12, "A");

		private int valor;
		private String tipo;

		private Periodo(int valor, String tipo) {
			this.valor = valor;
			this.tipo = tipo;
		}

		public int getValor() {
			return valor;
		}

		public String getTipo() {
			return tipo;
		}

	}

	/**
	 * Gera registro I510
	 */
	private void gerarRegistroI510(List<String> listRegistros) throws Exception {
		try {
			queTCBCRAD.setNamedParameter("CODRAZAUX", BigDecimalUtil.getValueOrZero(rs_queTCBCRA.getBigDecimal("CODRAZAUX")));
			rs_queTCBCRAD = queTCBCRAD.executeQuery();
			while (rs_queTCBCRAD.next()) {
				// Verificar se processo foi cancelado pelo usuário
				BackgroundProcess.getInstance().isCanceledProcess();

				inserirRegistroI510();
				// Keyed by NOMECAMPO, so a repeated field name keeps only the last configuration
				// read.
				mapDadosConfigRazaoAuxiliar.put(rs_queTCBCRAD.getString("NOMECAMPO"), getDetalheConfigRazaoAuxilar(rs_queTCBCRAD));
			}

			// The comparator orders the fields by getSequencia. I550 and I555 both iterate this
			// map, so their columns follow the same order and line up.
			mapDadosConfigRazaoAuxiliar = MapUtils.sortByValue(mapDadosConfigRazaoAuxiliar, new Comparator<DetalheConfigRazaoAuxiliarBean>() {
				@Override
				public int compare(DetalheConfigRazaoAuxiliarBean o1, DetalheConfigRazaoAuxiliarBean o2) {
					return o1.getSequencia().compareTo(o2.getSequencia());
				}
			});

			if (registroMarcado("I550", listRegistros)) {
				gerarRegistroI550(listRegistros);
				// Atualiza totalizador do registro I550
				totalizarRegistro(parametro.getFormaEscrituracao(), "I550", qtdRegI550);
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTCBCRAD);
		}
	}

	/*
	 * Armazena registro I510
	 */
	private void inserirRegistroI510() throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("I510");
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("NOMECAMPO")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("DESCRCAMPO")));
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queTCBCRAD.getString("TIPOCAMPO")));
		listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queTCBCRAD.getBigDecimal("TAMCAMPO")).toString());
		// A null QTDCASADEC is written empty, while a null TAMCAMPO or LARGCAMPO is written as
		// "0".
		listValuesRecord.add(rs_queTCBCRAD.getBigDecimal("QTDCASADEC") == null ? "" : rs_queTCBCRAD.getBigDecimal("QTDCASADEC").toString());
		listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queTCBCRAD.getBigDecimal("LARGCAMPO")).toString());

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		qtdRegI510 = qtdRegI510.add(BigDecimal.ONE);
	}

	/**
	 * Gera registro I550
	 */
	private void gerarRegistroI550(List<String> listRegistros) throws Exception {
		// Without a CMDSQL, neither I550 nor the I555 totalizer is produced.
		if (StringUtils.isEmpty(rs_queTCBCRA.getString("CMDSQL"))) {
			return;
		}

		NativeSql sql = null;
		ResultSet rset = null;
		final String orderBy = getOrderBy();

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(rs_queTCBCRA.getString("CMDSQL").trim());

			if (StringUtils.isNotEmpty(orderBy)) {
				sql.appendSql(orderBy);
			}

			// Each parameter is bound only if the configured CMDSQL names it. The check uses
			// CMDSQL without the appended ORDER BY.
			if (rs_queTCBCRA.getString("CMDSQL").contains(":CODEMP")) {
				sql.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":DTINI")) {
				sql.setNamedParameter("DTINI", parametro.getDtInicial());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":DTFIM")) {
				sql.setNamedParameter("DTFIM", parametro.getDtFinal());
			}
			if (rs_queTCBCRA.getString("CMDSQL").contains(":CODCTACTB")) {
				sql.setNamedParameter("CODCTACTB", BigDecimalUtil.getValueOrZero(rs_queRegI012.getBigDecimal("CODCTACTB")));
			}

			rset = sql.executeQuery();

			boolean isPrimeiraVez = true;

			while (rset.next()) {
				if (isPrimeiraVez) {
					// The structure is checked once per query, against the first row only.
					validarEstrutura(rset);
					isPrimeiraVez = false;
				}

				inserirRegistroI550(listRegistros, rset);
				qtdRegI550 = qtdRegI550.add(BigDecimal.ONE);
			}

			// Gerar registro I555
			if (!isPrimeiraVez && registroMarcado("I555", listRegistros)) {
				gerarRegistroI555(false);
			}

			// The I555 totalizer is updated even when the query returned no rows.
			if (registroMarcado("I555", listRegistros)) {
				totalizarRegistro(parametro.getFormaEscrituracao(), "I555", qtdRegI555);
			}

		} catch (Exception e) {
			// Any failure, including the non-numeric column error above, reaches the caller as a
			// new Exception carrying only the message from resolveMsgErro.
			String msgErro = resolveMsgErro(e);
			throw new Exception(msgErro);
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/*
	 * Armazena registro I550
	 */
	private void inserirRegistroI550(List<String> listRegistros, ResultSet rset) throws Exception {
		String keyCorrente = "";
		BigDecimal valor = BigDecimal.ZERO;

		listValuesRecord.clear();
		listValuesRecord.add("I550");

		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> reg : mapDadosConfigRazaoAuxiliar.entrySet()) {
			// Only "T" columns must be numeric and are accumulated. Other columns are copied as
			// text, with dots removed.
			if ("T".equals(reg.getValue().getTotalizacao())) {
				try {
					valor = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(reg.getKey()));
				} catch (SQLException e) {
					throw new Exception("O campo " + reg.getKey() + " encontrado na instrução SQL não é do tipo numérico, portanto não é possível totalizá-lo. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("ColunaNaoNumerica"));
				}

				reg.getValue().setValorTotal(reg.getValue().getValorTotal().add(valor));
				reg.getValue().setValorCorrente(valor);

				// Adicionar valor totalizado no arquivo, caso seja uma coluna totalizável
				listValuesRecord.add(BigDecimalUtil.toCurrency(valor).replace(".", ""));
			} else {
				listValuesRecord.add(StringUtils.getNullAsEmpty(rset.getString(reg.getKey())).replace(".", ""));
			}

			// Definir parte do registro que será usada como chave na quebra
			if (reg.getValue().isPartQuebra()) {
				if (StringUtils.isEmpty(keyCorrente)) {
					// Break key parts are joined with "-" in map order, e.g. "01" and "A" give
					// "01-A". A null column becomes the text "null" through string concatenation.
					keyCorrente = keyCorrente + rset.getString(reg.getKey());
				} else {
					keyCorrente = keyCorrente + "-" + rset.getString(reg.getKey());
				}
			}
		}

		// The first row only seeds keyAnterior, so no I555 is written before any I550. A change of
		// key writes the previous group's I555 before this row's I550 line is inserted below.
		if (StringUtils.isNotEmpty(keyAnterior) && !keyAnterior.equals(keyCorrente)) {
			// Quebrou + gerar registro I555
			if (registroMarcado("I555", listRegistros)) {
				gerarRegistroI555(true);
			}
		}

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		keyAnterior = keyCorrente;
	}

	/**
	 * Gera registro I555
	 */
	private void gerarRegistroI555(boolean isQuebra) throws Exception {
		List<String> listAux = new ArrayList<String>();
		listAux.add("I555");

		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> reg : mapDadosConfigRazaoAuxiliar.entrySet()) {

			if ("T".equals(reg.getValue().getTotalizacao())) {
				BigDecimal value = BigDecimal.ZERO;

				if (isQuebra) {
					// A break is detected only after inserirRegistroI550 has already added the new
					// group's first value to the total, so the subtotal is the total minus that
					// value. The total is then reset to that value to start the next group.
					// Example: group A rows 10 and 20, then group B row 5 gives a total of 35,
					// writes 30, and restarts at 5.
					value = reg.getValue().getValorTotal().subtract(reg.getValue().getValorCorrente());
					listAux.add(BigDecimalUtil.toCurrency(value).replace(".", ""));
					reg.getValue().setValorTotal(reg.getValue().getValorCorrente());
				} else {
					value = reg.getValue().getValorTotal();
					listAux.add(BigDecimalUtil.toCurrency(value).replace(".", ""));
				}

			} else if ("C".equals(reg.getValue().getTipoCampo())) {
				// Adicionar campo na coluna "TOTAL" ou no valor padrão definido no cadastro
				listAux.add(StringUtils.isEmpty(reg.getValue().getValorDefault()) ? "TOTAL" : reg.getValue().getValorDefault());
			} else {
				listAux.add("");
			}
		}

		insereLinhaLocal(listAux, this.parametro.getFormaEscrituracao());
		qtdRegI555 = qtdRegI555.add(BigDecimal.ONE);
	}

	/**
	 * Gera registro J001
	 */
	private void gerarRegistroJ001(List<String> listRegistros) throws Exception {
		listValuesRecord.clear();
		String ind_dad = "";

		BigDecimal totalRegistro = totalizarIndDad(this.parametro.getFormaEscrituracao(), "J", "J005");
		totalRegistro = totalRegistro.add(totalizarIndDad(this.parametro.getFormaEscrituracao(), "J", "J900"));

		// IND_DAD is "0" when any J005 or J900 was counted. Otherwise it is "1", unless J900 and
		// J930 are both marked and the J930 query returns no rows.
		if (totalRegistro.compareTo(BigDecimal.ZERO) > 0) {
			ind_dad = "0";
		} else {
			// Nenhum registro em ECD foi gerado, derivando o IND_DAD: 0 ou 1

			ind_dad = "1";

			// Descobrir se empresa teve alguma movimentação no J900 que não tenha gerado
			// J930 na ECD
			if (registroMarcado("J900", listRegistros) && registroMarcado("J930", listRegistros)) {
				try {
					rs_queRegJ930 = abreQueRegJ930();

					if (!rs_queRegJ930.next()) {
						ind_dad = "0";
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queRegJ930);
				}
			}
		}

		listValuesRecord.add("J001");
		listValuesRecord.add(ind_dad);

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
		totalizarRegistro(parametro.getFormaEscrituracao(), "J001", BigDecimal.ONE);

		// Ensures J001 is written once, ahead of the first J005.
		gerouRegistroJ001 = true;
	}

	/**
	 * Processa os registros J005
	 */
	private void processarRegistroJ005(List<String> listRegistros) throws Exception {
		final String tipoPeriodo = empresaContabilidadeVO.asString("TIPPERIODO");

		// Annual companies get a single J005 over the whole requested range. Other period types
		// are split by processarPeriodo.
		if (!getPeriodo(tipoPeriodo).getTipo().equals(Periodo.ANUAL.getTipo())) {
			processarPeriodo(false, listRegistros, getPeriodo(tipoPeriodo));
		} else {
			gerarRegistroJ005(this.parametro.getDtInicial(), this.parametro.getDtFinal(), listRegistros);
		}
	}

	/**
	 * Gera registro J005
	 */
	private void gerarRegistroJ005(Timestamp dtInicio, Timestamp dtFinal, List<String> listRegistros) throws Exception {
		Timestamp dtFim;
		Timestamp dtIni = dtInicio;

		// Subperiods lying wholly outside the requested range produce nothing.
		if ((TimeUtils.compareOnlyDates(dtInicio, this.parametro.getDtFinal()) > 0) || (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtInicial()) < 0)) {
			return;
		}

		try {
			queTCBISE.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			queTCBISE.setNamedParameter("DTINI", dtInicio);
			queTCBISE.setNamedParameter("DTFIM", dtFinal);
			rs_queTCBISE = queTCBISE.executeQuery();

			// When TCBISE finds a row, both ends are clamped to the requested range. Otherwise the
			// subperiod is used only if it ends by the requested end date, and its start is not
			// clamped.
			if (rs_queTCBISE.next()) {
				if (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtFinal()) > 0) {
					dtFim = this.parametro.getDtFinal();
				} else {
					dtFim = dtFinal;
				}

				if (TimeUtils.compareOnlyDates(dtInicio, this.parametro.getDtInicial()) < 0) {
					dtIni = this.parametro.getDtInicial();
				}
			} else {
				if (TimeUtils.compareOnlyDates(dtFinal, this.parametro.getDtFinal()) <= 0) {
					dtFim = dtFinal;
				} else {
					return;
				}
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTCBISE);
		}

		// Atualiza totalizador do registro J005
		totalizarRegistro(parametro.getFormaEscrituracao(), "J005", BigDecimal.ONE);

		if (!gerouRegistroJ001) {
			gerarRegistroJ001(listRegistros);
		}

		inserirRegistroJ005(dtIni, dtFim);

		if (registroMarcado("J100", listRegistros)) {
			gerarRegistroJ100(dtIni, dtFim);
		}
		if (registroMarcado("J150", listRegistros)) {
			gerarRegistroJ150(dtIni, dtFim);
		}
		if (registroMarcado("J200", listRegistros)) {
			gerarRegistroJ200();
		}
		if (registroMarcado("J210", listRegistros)) {
			gerarRegistroJ210(dtIni, dtFim);
		}
	}

	/**
	 * Armazena registro J005
	 */
	private void inserirRegistroJ005(Timestamp dtIni, Timestamp dtFim) throws Exception {
		listValuesRecord.clear();
		String ind_dem = "1";
		String cab_dem = "";

		// Any value other than "N", including null, marks a consolidated statement and adds
		// CABDEM.
		if (!"N".equals(empresaContabilidadeVO.asString("EMPCONSOLIDA"))) {
			ind_dem = "2";
			cab_dem = StringUtils.getNullAsEmpty(empresaContabilidadeVO.asString("CABDEM"));
		}

		listValuesRecord.add("J005");
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtIni));
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));
		listValuesRecord.add(ind_dem);
		listValuesRecord.add(cab_dem);

		insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
	}

	/**
	 * Gera registro J800
	 */
	private void gerarRegistroJ800() throws Exception {
		final String filePath = SWRepositoryUtils.getBaseFolder() + PATH_DEFAULT_J800 + this.parametro.getCodEmpresa().toString();
		// The shared result set is rewound before reading, so it must be scrollable.
		rs_queRegJ800.beforeFirst();

		while (rs_queRegJ800.next()) {
			BufferedReader reader = null;
			String result = "";
			String linha;

			insereLinhaTXTSemQuebra("|J800|");

			// Layout versions 5 and above add TIPODOC and DESCRICAO. A non-numeric version string
			// makes parseInt throw.
			if (Integer.parseInt(this.parametro.getVersaoLayout()) >= 5) {
				insereLinhaTXTSemQuebra(rs_queRegJ800.getString("TIPODOC").concat("|"));
				insereLinhaTXTSemQuebra(rs_queRegJ800.getString("DESCRICAO").concat("|"));
				insereLinhaTXTSemQuebra("|");
			}

			try {
				reader = new BufferedReader(new FileReader(new File(filePath, rs_queRegJ800.getString("NOMEARQUIVOSKW"))));

				while ((linha = reader.readLine()) != null) {
					// File lines are streamed one at a time, each after the first prefixed with
					// CRLF.
					result = (StringUtils.isEmpty(result) ? "" : "\r\n") + linha;
					insereLinhaTXTSemQuebra(result);
				}
			} catch (Exception e) {
				// Any read failure, including a missing file, is reported with the full path, and
				// the original exception is not attached.
				throw new Exception("Não foi possível carregar o arquivo RTF do Repositório de Arquivos.\nPath: " + filePath + File.separator + rs_queRegJ800.getString("NOMEARQUIVOSKW"));
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			insereLinhaTXTSemQuebra("|J800FIM|\r\n");
			qtdRegJ800 = qtdRegJ800.add(BigDecimal.ONE);
		}
	}

	/**
	 * Gera registro J100
	 */
	private void gerarRegistroJ100(Timestamp dtIni, Timestamp dtFim) throws Exception {
		// A period covering whole calendar months uses the reference-month query. Otherwise the
		// movement query is used, with the end date pushed to the end of that day. Both queries
		// bind DTREFFIM to the first day of dtFim's month.
		if (TimeUtils.compareOnlyDates(dtIni, TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES)) == 0 && TimeUtils.compareOnlyDates(dtFim, TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.MES)) == 0) {
			this.queRegJ100.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			this.queRegJ100.setNamedParameter("CODEMPPLACTA", this.empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			this.queRegJ100.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			this.queRegJ100.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));

			inserirRegistroJ100(queRegJ100);
		} else {
			queRegJ100P.setNamedParameter("DTMOVINI", dtIni);
			queRegJ100P.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			queRegJ100P.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());
			queRegJ100P.setNamedParameter("CODEMPPLACTA", this.empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			queRegJ100P.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			queRegJ100P.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));

			inserirRegistroJ100(queRegJ100P);
		}
	}

	/**
	 * Armazena registro J100
	 */
	private void inserirRegistroJ100(NativeSql queRegJ100) throws Exception {
		// The count is local to one query and is added to the J100 total once, after the loop.
		BigDecimal qtdRegJ100 = BigDecimal.ZERO;

		try {
			rs_queRegJ100 = queRegJ100.executeQuery();

			while (rs_queRegJ100.next()) {
				// Verificar se processo foi cancelado pelo usuário
				BackgroundProcess.getInstance().isCanceledProcess();

				// With the option on, rows whose SALDO and INICIO are both zero are skipped and
				// not counted.
				if (this.parametro.isGerarJ100J150J200SomenteComSaldo() && (BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO)) == 0 && (BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) == 0)) {
					continue;
				}

				listValuesRecord.clear();
				listValuesRecord.add("J100");
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("CODDMT")).trim());
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("GRAU")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("INDGRUBAL")));
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ100.getString("DESCRDMT")).trim());
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO"))));
				// Amounts are written as absolute values, with "D" for zero or positive and "C"
				// for negative.
				listValuesRecord.add((BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO)) >= 0 ? "D" : "C");
				listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO"))));
				listValuesRecord.add((BigDecimalUtil.getValueOrZero(rs_queRegJ100.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO)) >= 0 ? "D" : "C");

				// Layout version 6 and above add an empty trailing field.
				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= 6) {
					listValuesRecord.add("");
				}

				insereLinhaLocal(listValuesRecord, this.parametro.getFormaEscrituracao());
				qtdRegJ100 = qtdRegJ100.add(BigDecimal.ONE);
			}

			// Atualiza totalizador do registro J100
			totalizarRegistro(this.parametro.getFormaEscrituracao(), "J100", qtdRegJ100);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ100);
		}
	}

}
