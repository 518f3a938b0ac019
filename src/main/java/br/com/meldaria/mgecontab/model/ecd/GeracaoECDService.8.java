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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeracaoECDService {

	private GeracaoECDBean parametro;
	
	private DynamicVO empresaContabilidadeVO;
	private NativeSql queRegJ215;
	private NativeSql queRegJ935;

	private ResultSet rs_queRegI012 ;
	private ResultSet rs_queTCBCRA ;
	private ResultSet rs_queRegJ210;
	private ResultSet rs_queRegJ215;
	private ResultSet rs_queRegJ930;
	private ResultSet rs_queRegJ935;

	private Map<String, DetalheConfigRazaoAuxiliarBean> mapDadosConfigRazaoAuxiliar = new HashMap<String, DetalheConfigRazaoAuxiliarBean>();

	/**
	 * A single buffer shared by every line builder. Each builder clears it before filling it, so a
	 * line must be handed to insereLinhaLocal before another builder starts.
	 */
	private List<String> listValuesRecord = new ArrayList<String>();
	
	private List<QueMReg9900Bean> queMReg9900 = new ArrayList<QueMReg9900Bean>();
	
	/**
	 * Format shared by every date field in the file, for example "05032020" for 5 March 2020.
	 */
	private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");

	private void inserirRegistroJ210(NativeSql queRegJ210, Timestamp dtIni, Timestamp dtFim) throws Exception {
		BigDecimal qtdRegJ210 = BigDecimal.ZERO;
		boolean sair = false;
		boolean isDlpa = false;
		
		// The J210 query runs twice, with TIPOREG 0 and then 1. It must be scrollable because the
		// first next() calls below only probe the row count, and beforeFirst() then rewinds for
		// the real pass.
		queRegJ210.setScrollableResult(true);
		for (int i = 0; i <= 1; i++) {
			try {
				sair = false;
				queRegJ210.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegJ210.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
				queRegJ210.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
				queRegJ210.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
				queRegJ210.setNamedParameter("TIPOREG", i);
				rs_queRegJ210 = queRegJ210.executeQuery();
				if (i == 0) {
					isDlpa = rs_queRegJ210.next();
				}
				// When the TIPOREG 0 pass returned rows and the TIPOREG 1 pass returns exactly one
				// row, sair suppresses that single row. Two or more rows, or no type 0 rows, are
				// written normally.
				if ((isDlpa) && (i == 1)) {
					sair = (rs_queRegJ210.next()) && (!rs_queRegJ210.next());
				}
				rs_queRegJ210.beforeFirst();
				while ((!sair) && (rs_queRegJ210.next())) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// A row is skipped only when the option is on and both SALDO and INICIO are
					// zero. A zero SALDO with a nonzero INICIO is still written.
					if ((parametro.isGerarJ100J150J200SomenteComSaldo()) && (BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) == 0)) {
						continue;
					}
					this.listValuesRecord.clear();
					this.listValuesRecord.add("J210");
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("TIPOREG")));
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("CODDMT")).trim());
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ210.getString("DESCRDMT")).trim());
					this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO"))));
					this.listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("SALDO")).compareTo(BigDecimal.ZERO) >= 0 ? "D" : "C");
					this.listValuesRecord.add(formatBigDecimalAbsValue(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO"))));
					this.listValuesRecord.add(BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO")).compareTo(BigDecimal.ZERO) >= 0 ? "D" : "C");
					// getVersaoLayout must be numeric, or parseInt throws. Version 6 and later
					// carry one extra empty trailing field.
					if (Integer.parseInt(this.parametro.getVersaoLayout()) >= 6) {
						this.listValuesRecord.add("");
					}
					insereLinhaLocal(this.listValuesRecord, this.parametro.getFormaEscrituracao());

					qtdRegJ210 = qtdRegJ210.add(BigDecimal.ONE);
					// Must stay inside the loop before the next next() call. gerarRegistroJ215
					// reads CODDMT and INICIO from the current rs_queRegJ210 row, and this J210
					// line has already been handed to insereLinhaLocal before the shared buffer is
					// cleared again.
					gerarRegistroJ215(dtIni, dtFim);
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queRegJ210);
			}
		}
		
		totalizarRegistro(this.parametro.getFormaEscrituracao(), "J210", qtdRegJ210);
	}

	/**
	 * REGISTRO J215: fatos contabeis da conta do registro J210 corrente
	 * 
	 * @param dtIni
	 * @param dtFim
	 * @throws Exception
	 */
	private void gerarRegistroJ215( Timestamp dtIni,  Timestamp dtFim) throws Exception {
		BigDecimal qtdRegJ215 = BigDecimal.ZERO;

		try {
			this.queRegJ215.setNamedParameter("CODDMT", StringUtils.getNullAsEmpty(rs_queRegJ210.getString("CODDMT")).trim());
			this.queRegJ215.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegJ215.setNamedParameter("CODEMPPLACTA", empresaContabilidadeVO.asBigDecimalOrZero("CODEMPPLACTA"));
			this.queRegJ215.setNamedParameter("DTREFINI", TimeUtils.getInicioPeriodo(dtIni, TimeUtils.TipoPeriodo.MES));
			this.queRegJ215.setNamedParameter("DTREFFIM", TimeUtils.getInicioPeriodo(dtFim, TimeUtils.TipoPeriodo.MES));
			this.queRegJ215.setNamedParameter("DTMOVINI", dtIni);
			this.queRegJ215.setNamedParameter("DTMOVFIM", TimeUtils.getFinalPeriodo(dtFim, TimeUtils.TipoPeriodo.DIA));
			this.rs_queRegJ215 = this.queRegJ215.executeQuery();

			BigDecimal valor = BigDecimal.ZERO;
			
			// Recebe o saldo inicial
			BigDecimal vlrAcumulado = BigDecimalUtil.getValueOrZero(rs_queRegJ210.getBigDecimal("INICIO"));
		    String ind_dc = "";
			// Rows with SITUACAO "A" are movements: the absolute amount goes out with D when the
			// amount is zero or positive and C when it is negative, and it is added to the running
			// balance. Other rows output the running balance itself, with P when it is negative
			// and N otherwise. For example, INICIO 100 followed by a movement of -150 gives
			// "150|C". A following non-"A" row then gives "50|P".
			while (this.rs_queRegJ215.next()) {
				if ("A".equals(rs_queRegJ215.getString("SITUACAO"))) {
					BigDecimal vlrMov = BigDecimalUtil.getValueOrZero(rs_queRegJ215.getBigDecimal("VLRMOV"));
					valor = vlrMov.abs();
					vlrAcumulado = vlrAcumulado.add(vlrMov);
					
					if(vlrMov.compareTo(BigDecimal.ZERO) >= 0) {
						ind_dc = "D";
					} else {
						ind_dc = "C";						
					}
				} else {
					if (vlrAcumulado.compareTo(BigDecimal.ZERO) < 0) {
						ind_dc = "P";
					} else {
						ind_dc = "N";						
					}
					valor = vlrAcumulado.abs();
				}

				// Lines whose value is zero are never written and are not counted.
				if (valor.compareTo(BigDecimal.ZERO) != 0) {
					this.listValuesRecord.clear();
					this.listValuesRecord.add("J215");
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ215.getString("CODFATOCONTB")));
					this.listValuesRecord.add(formatBigDecimalAbsValue(valor));
					this.listValuesRecord.add(ind_dc);
	
					insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	
					qtdRegJ215 = qtdRegJ215.add(BigDecimal.ONE);
				}
			}
			
			// Runs once per J210 row, each time with only that row's J215 count.
			totalizarRegistro(parametro.getFormaEscrituracao(), "J215", qtdRegJ215);
		} finally {
			JdbcUtils.closeResultSet(this.rs_queRegJ215);
		}
	}

	/**
	 * REGISTRO J900: TERMO DE ENCERRAMENTO
	 */
	private void gerarRegistroJ900() throws Exception {
		this.listValuesRecord.clear();
		this.listValuesRecord.add("J900");

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * REGISTRO J930: IDENTIFICACAO DOS SIGNATARIOS DA ESCRITURACAO
	 */
	private void gerarRegistroJ930() throws Exception {
		BigDecimal qtdRegJ930 = BigDecimal.ZERO;

		try {
			this.rs_queRegJ930 = abreQueRegJ930();
			while (this.rs_queRegJ930.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.listValuesRecord.clear();
				this.listValuesRecord.add("J930");
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("NOMESIG")).trim());
				// From layout 5 on, the CPF is written as stored. Earlier layouts left-pad it with
				// zeros to 11 digits.
				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= 5) {
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CPF")).trim());
				} else
					this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CPF")).trim(), 11, '0'));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("QUALIFICACAO")).trim());
				this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CODQUALIFICACAO")).trim(), 3, '0'));
				// Para a qualificacao de codigo 1, os dados de CRC nao sao preenchidos
				if ("1".equals(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CODQUALIFICACAO")).replaceAll("0", ""))) {
					this.listValuesRecord.add("");
				} else
					this.listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("CRC")).trim(), 11, '0'));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("EMAIL")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("TELEFONE")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("UFCRC")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("NUMSEQCRC")));
				this.listValuesRecord.add(rs_queRegJ930.getTimestamp("DTVALCRC") == null ? "" : FORMAT_DATE_DDMMYYYY.format(rs_queRegJ930.getTimestamp("DTVALCRC")));
				
				if (Integer.parseInt(this.parametro.getVersaoLayout()) >= 4) {
					this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ930.getString("RESPLEGALRF")));
				}

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegJ930 = qtdRegJ930.add(BigDecimal.ONE);
			}
			totalizarRegistro(parametro.getFormaEscrituracao(), "J930", qtdRegJ930);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ930);
		}
	}

	/**
	 * REGISTRO J935 //IDENTIFICACAO DE PAPEIS DOS ENVOLVIDOS
	 */
	private void gerarRegistroJ935() throws Exception {
		BigDecimal qtdRegJ935 = BigDecimal.ZERO;

		try {
			this.queRegJ935.setNamedParameter("CODEMP", this.parametro.getCodEmpresa());

			this.rs_queRegJ935 = this.queRegJ935.executeQuery();

			while (this.rs_queRegJ935.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				this.listValuesRecord.clear();
				this.listValuesRecord.add("J935");
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ935.getString("NOME")));
				this.listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queRegJ935.getString("REGCVM")));

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());

				qtdRegJ935 = qtdRegJ935.add(BigDecimal.ONE);
			}
			this.totalizarRegistro(parametro.getFormaEscrituracao(), "J935", qtdRegJ935);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegJ935);
		}
	}

	/**
	 * REGISTRO 9001: ABERTURA DO BLOCO 9
	 * 
	 * @param qtdRegistros
	 * @throws Exception
	 */
	private void gerarRegistro9001(BigDecimal qtdRegistros) throws Exception {
		this.listValuesRecord.clear();
		this.listValuesRecord.add("9001");
		// The indicator is "0" when there is at least one record and "1" when the count is zero or
		// negative.
		this.listValuesRecord.add(qtdRegistros.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 1 - Bloco sem dados D2/A2;
																																												// 0 - Bloco com dados D3/A3

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * REGISTRO 9900: REGISTROS DO ARQUIVO
	 * 
	 * @param queMReg9900
	 * @throws Exception
	 */
	private BigDecimal gerarRegistro9900( List<QueMReg9900Bean> queMReg9900) throws Exception {
		// Counts only the lines actually written, because zero quantities are skipped. The 9900
		// line for 9900 itself is not included in this count.
		BigDecimal result = BigDecimal.ZERO;

		for (QueMReg9900Bean bean : queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getQuantidade().compareTo(BigDecimal.ZERO) != 0) {
				result = result.add(BigDecimal.ONE);
				this.listValuesRecord.clear();
				this.listValuesRecord.add(bean.getRegistro());
				this.listValuesRecord.add(bean.getRegistroBloco());
				this.listValuesRecord.add(bean.getQuantidade().toString());

				insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
			}
		}

		return result;
	}

	/**
	 * REGISTRO 9900: contendo a quantidade de linhas/registros inseridos anteriormente
	 * 
	 * @throws Exception
	 */
	private void inserirRegistro9900(BigDecimal qtdRegistro) throws Exception {
		this.listValuesRecord.clear();
		this.listValuesRecord.add("9900");
		this.listValuesRecord.add("9900");
		this.listValuesRecord.add(qtdRegistro.toString()); // Quantidade 9900

		insereLinhaLocal(this.listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * ATUALIZA REGISTRO I030 (TERMO DE ABERTURA).
	 * 
	 * @throws Exception
	 */
	private String atualizarRegistroI030(BigDecimal qtdTotReg) throws Exception {
		String ordem;
		String natureza;
		// For form "Z", order and nature come from NROORDEM_R and the current rs_queRegI012 row,
		// which must already be positioned. Other forms take them from parametro.
		if ("Z".equals(this.parametro.getFormaEscrituracao())) {
			ordem = this.empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? this.empresaContabilidadeVO
					.asBigDecimal("NROORDEM_R").toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.rs_queRegI012.getString("NATLIV"));
		} else {
			ordem = this.parametro.getUltInstrumentoEscrituracao() != null ? this.parametro.getUltInstrumentoEscrituracao().toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.parametro.getNaturezaLivro());
		}
		// Tratativa empresas que encerram o ano contabil antes de 31/12
		Timestamp dtFim = TimeUtils.buildData(31, 11, TimeUtils.getValueFieldTimestamp(this.parametro.getDtFinal(), 1));
		if (empresaContabilidadeVO.asTimestamp("DTFIMPERCTB") != null) {
			if (TimeUtils.compareOnlyDates(TimeUtils.getInicioPeriodo(empresaContabilidadeVO.asTimestamp("DTFIMPERCTB"), TimeUtils.TipoPeriodo.DIA), dtFim) < 0) {
				dtFim = empresaContabilidadeVO.asTimestamp("DTFIMPERCTB");
			}
		}
		listValuesRecord.clear();
		listValuesRecord.add("I030");
		listValuesRecord.add("TERMO DE ABERTURA");
		listValuesRecord.add(ordem);
		listValuesRecord.add(natureza);
		listValuesRecord.add(qtdTotReg.toString());
		listValuesRecord.add(getRazaoSocial().trim());
		listValuesRecord.add(StringUtils.isEmpty(getDadosEmpresa().getString("REGJUNTACOM")) ? "" : StringUtils.padl(getDadosEmpresa().getString("REGJUNTACOM"), 11, '0'));
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")), 14, '0'));
		// When DTREGJUNTA is null, the initial date of the parameters is used instead.
		listValuesRecord.add(getDadosEmpresa().getTimestamp("DTREGJUNTA") != null ? FORMAT_DATE_DDMMYYYY.format(getDadosEmpresa().getTimestamp("DTREGJUNTA")) : FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtInicial()));
		listValuesRecord.add(getDadosEmpresa().getTimestamp("DTCONVSOC") != null ? FORMAT_DATE_DDMMYYYY.format(getDadosEmpresa().getTimestamp("DTCONVSOC")) : "");
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("NOMECID")).trim());
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(dtFim));
		// Nothing is written here. The line is returned as "|I030|...|" with a leading and
		// trailing pipe.
		return "|".concat(StringUtils.joinArray(listValuesRecord.toArray(), "|")).concat("|");
	}

	/**
	 * Atualiza Regstro J900 (TERMO DE ENCERRAMENTO).
	 * 
	 * @param qtdTotReg
	 * @return
	 * @throws Exception
	 */
	private String atualizarRegistroJ900(BigDecimal qtdTotReg) throws Exception {
		String ordem;
		String natureza;
		if ("Z".equals(this.parametro.getFormaEscrituracao())) {
			ordem = this.empresaContabilidadeVO.asBigDecimal("NROORDEM_R") != null ? this.empresaContabilidadeVO
					.asBigDecimal("NROORDEM_R").toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.rs_queRegI012.getString("NATLIV"));
		} else {
			ordem = this.parametro.getUltInstrumentoEscrituracao() != null ? this.parametro.getUltInstrumentoEscrituracao().toString() : "";
			natureza = StringUtils.getNullAsEmpty(this.parametro.getNaturezaLivro());
		}

		listValuesRecord.clear();
		listValuesRecord.add("J900");
		listValuesRecord.add("TERMO DE ENCERRAMENTO");
		listValuesRecord.add(ordem);
		listValuesRecord.add(natureza);
		// Unlike I030, the company name comes before the total record count here.
		listValuesRecord.add(getRazaoSocial().trim());
		listValuesRecord.add(qtdTotReg.toString());
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtInicial()));
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(this.parametro.getDtFinal()));
		return "|".concat(StringUtils.joinArray(listValuesRecord.toArray(), "|")).concat("|");
	}

	/**
	 * Monta e retorna a cláusula ORDER BY.
	 * 
	 * @return
	 */
	private String getOrderBy() throws Exception {
		StringBuilder result = new StringBuilder();
		String orderBy = "";
		String camposOrdenacao = null;

		camposOrdenacao = result.toString();

		// Verifica se o comando SQL possui a cláusula  ORDER BY.
		if (camposOrdenacao.contains("ORDER BY")) {
			throw new Exception("A instrução SQL não pode conter a cláusula 'ORDER BY'. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("ClausulaOrderBy"));
		}

		// HashMap iteration order is not defined, so the break fields appear in no guaranteed
		// sequence.
		for (Map.Entry<String, DetalheConfigRazaoAuxiliarBean> map : mapDadosConfigRazaoAuxiliar.entrySet()) {
			// recupera o nome do campo
			String nomeCampo = map.getKey();
			DetalheConfigRazaoAuxiliarBean dadosConfig = map.getValue();

			if (dadosConfig.isPartQuebra()) {
				orderBy += (StringUtils.isEmpty(orderBy) ? "" : ", ") + nomeCampo;
			}
		}

		if (StringUtils.isNotEmpty(orderBy)) {
			camposOrdenacao += " ORDER BY " + orderBy;
		}

		// Recupera a lista de campo de ordenação na tabela TCBCRA.
		String listaCampos = StringUtils.getNullAsEmpty(rs_queTCBCRA.getString("LISTCAMPOSORDENACAO"));

		if (StringUtils.isNotEmpty(listaCampos)) {
			// Valida os campos de ordenação.
			if (!validarCamposDeOrdenacao(listaCampos)) {
				throw new Exception("A Lista de Campos p/ Ordenação é inválida. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX"), new Throwable("CamposOrdenacaoInvalido"));
			}

			// Monta a string do order by.
			if (StringUtils.isNotEmpty(orderBy)) {
				camposOrdenacao += ", " + listaCampos;
			} else {
				// Reached only when there are no break fields, so the ORDER BY comes from the
				// TCBCRA list alone.
				camposOrdenacao = " ORDER BY " + listaCampos;
			}
		}

		// Remove a última vírgula.
		if (StringUtils.isNotEmpty(camposOrdenacao) && (camposOrdenacao.charAt(camposOrdenacao.length() - 1) == ',')) {
			camposOrdenacao = camposOrdenacao.substring(0, camposOrdenacao.length() - 1);
		}

		// Returns either "" or a string starting with " ORDER BY ", ready to append.
		return camposOrdenacao;
	}

	/**
	 * Valida se todos os campos para ordenação fora informados na configuração da razão auxiliar.
	 * 
	 * @param listaCampos
	 * @return boolean
	 * @throws Exception
	 */
	private boolean validarCamposDeOrdenacao( String listaCampos) throws Exception {
		boolean result = true;

		String[] campos = listaCampos.split("\\,");

		for (int i = 0; i < campos.length; i++) {
			if (!mapDadosConfigRazaoAuxiliar.containsKey(campos[i])) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Monta a mensagem de erro.
	 * 
	 * @param e
	 * @return
	 * @throws Exception
	 */
	private String resolveMsgErro(Exception e) throws Exception {
		String result = "";

		// Exceptions raised with a cause, such as the ClausulaOrderBy and CamposOrdenacaoInvalido
		// markers in getOrderBy, keep their own message. Any other exception is reported with the
		// generic message and the current CODRAZAUX.
		if (e.getCause() != null) {
			result = e.getMessage();
		} else {
			result = "Não foi possível executar a instrução SQL. Verifique o Cód. Razão Auxiliar: " + rs_queRegI012.getBigDecimal("CODRAZAUX").toString();
		}

		return result;
	}

	/**
	 * Recupera e retorna o bean de configuração do campo.
	 * 
	 * @param rset
	 * @return
	 * @throws Exception
	 */
	private DetalheConfigRazaoAuxiliarBean getDetalheConfigRazaoAuxilar(ResultSet rset) throws Exception {
		DetalheConfigRazaoAuxiliarBean bean = new DetalheConfigRazaoAuxiliarBean();

		// Recupera dados da configuração do campo.
		bean.setSequencia(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SEQUENCIA")));
		bean.setQtdCasaDec(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDCASADEC")));
		bean.setTotalizacao(StringUtils.getNullAsEmpty(rset.getString("TOTALIZACAO")));

		// Only totalization "Z" (default "0") and "F" (TEXTOFIXO) set a default value. Any other
		// code leaves it unset.
		if (bean.getTotalizacao().equals("Z")) {
			bean.setValorDefault("0");
		} else if (bean.getTotalizacao().equals("F")) {
			bean.setValorDefault(StringUtils.getNullAsEmpty(rset.getString("TEXTOFIXO")));
		}

		// Se a o campo pertence a uma parte de quebra.
		bean.setPartQuebra(("S".equals(StringUtils.getNullAsEmpty(rset.getString("PARTQUEBRA")))));
		bean.setTipoCampo(rset.getString("TIPOCAMPO"));

		return bean;
	}
}
