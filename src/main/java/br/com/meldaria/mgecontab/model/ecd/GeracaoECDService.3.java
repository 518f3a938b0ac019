package br.com.meldaria.mgecontab.model.ecd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the ECD file line by line. Each record's fields are collected in layout order and handed
 * to insereLinhaLocal. Per-record counts go to totalizarRegistro, which feeds the block closing
 * and block 9 totals.
 */
public class GeracaoECDService {
	private GeracaoECDBean parametro;

	private NativeSql queReg0007;
	private NativeSql queFiliais;
	private NativeSql queReg0020;
	private NativeSql queMatriz;
	private NativeSql queReg0035;
	private NativeSql queReg0150;
	private NativeSql queReg0180;

	private ResultSet rs_queReg0007;
	private ResultSet rs_queFiliais;
	private ResultSet rs_queReg0020;
	private ResultSet rs_queMatriz;
	private ResultSet rs_queReg0035;
	private ResultSet rs_queReg0150;
	private ResultSet rs_queReg0180;
	private ResultSet rs_queRegJ800;

	private List<String> listRegistros = new ArrayList<String>();
	/**
	 * Shared buffer reused for every record; each writer clears it before filling it in field
	 * order.
	 */
	private List<String> listValuesRecord = new ArrayList<String>();

	private List<QueMReg0007Bean> queMReg0007 = new ArrayList<QueMReg0007Bean>();
	private List<QueMReg9900Bean> queMReg9900 = new ArrayList<QueMReg9900Bean>();
	/**
	 * Reset at the start of gerarBlocoJ so J001 is written once per block.
	 */
	private boolean gerouRegistroJ001 = false;

	private String codIseAuxiliar = "";

	private DynamicVO empresaContabilidadeVO;

	// Contadores para os registros do arquivo
	private BigDecimal qtdRegBloco0 = BigDecimal.ZERO;
	private BigDecimal qtdRegBlocoI = BigDecimal.ZERO;
	private BigDecimal qtdRegBlocoJ = BigDecimal.ZERO;

	private BigDecimal qtdRegBloco0_Z = BigDecimal.ZERO;
	private BigDecimal qtdRegBlocoI_Z = BigDecimal.ZERO;
	private BigDecimal qtdRegBlocoJ_Z = BigDecimal.ZERO;

	private BigDecimal qtdTotReg = BigDecimal.ZERO;
	private BigDecimal qtdTotReg_Z = BigDecimal.ZERO;
	private BigDecimal qtdRegJ800 = BigDecimal.ZERO;

	private static final SimpleDateFormat FORMAT_DATE_DDMMYYYY = new SimpleDateFormat("ddMMyyyy");


	/**
	 * J001 is written lazily and at most once per call, just before the first J800 or J900 line.
	 * If neither is written, it is still written at the end, so a marked J001 always opens the
	 * block.
	 */
	private void gerarBlocoJ(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ) throws Exception {
		if (!blocoMarcado("J")) {
			return;
		}

		gerouRegistroJ001 = false;

		if (registroMarcado("J001", listRegistros)) {
			if (registroMarcado("J900", listRegistros)) {
				// J900 is counted before it is generated so the count already includes it when the
				// block is totalized.
				totalizarRegistro(parametro.getFormaEscrituracao(), "J900", BigDecimal.ONE);
			}

			if (registroMarcado("J005", listRegistros)) {
				processarRegistroJ005(listRegistros);

				if (registroMarcado("J800", listRegistros)) {
					try {
						rs_queRegJ800 = abreQueRegJ800();

						if (rs_queRegJ800.next()) {
							if (!gerouRegistroJ001) {
								gerarRegistroJ001(listRegistros);
							}

							gerarRegistroJ800();

							totalizarRegistro(parametro.getFormaEscrituracao(), "J800", qtdRegJ800);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queRegJ800);
					}
				}
			}

			if (registroMarcado("J900", listRegistros)) {
				if (!gerouRegistroJ001) {
					gerarRegistroJ001(listRegistros);
				}

				gerarRegistroJ900();

				if (registroMarcado("J930", listRegistros)) {
					gerarRegistroJ930();
				}

				if (registroMarcado("J935", listRegistros)) {
					gerarRegistroJ935();
				}
			}

			if (!gerouRegistroJ001) {
				gerarRegistroJ001(listRegistros);
			}
		}

		// J990 is counted before totalizarBloco so the block total includes the closing line
		// itself.
		if (registroMarcado("J990", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "J990", BigDecimal.ONE);
		}


		BigDecimal qtd = totalizarBloco(parametro.getFormaEscrituracao(), "J", queMReg9900);

		if (registroMarcado("J990", listRegistros)) {
			gerarTotalizador("J990", qtd);
		}

		// Normal and Z generations keep separate block counters, so running one does not overwrite
		// the other's totals.
		if (isGeracaoZ) {
			qtdRegBlocoJ_Z = qtd;
		} else {
			qtdRegBlocoJ = qtd;
		}
	}

	private BigDecimal gerarBloco9(List<String> listRegistros, List<QueMReg9900Bean> queMReg9900, boolean isGeracaoZ) throws Exception {
		// Block 9 is skipped only when it is unmarked and neither I030 nor J900 is marked.
		if (!blocoMarcado("9") && !registroMarcado("I030", listRegistros) && !registroMarcado("J900", listRegistros)) {
			return BigDecimal.ZERO;
		}

		BigDecimal qtdReg9900 = BigDecimal.ZERO;
		BigDecimal qtdRegBloco0;
		BigDecimal qtdRegBlocoI;
		BigDecimal qtdTotReg;

		if (isGeracaoZ) {
			qtdRegBloco0 = qtdRegBloco0_Z;
			qtdRegBlocoI = qtdRegBlocoI_Z;
			qtdTotReg = qtdTotReg_Z;
		} else {
			qtdRegBloco0 = this.qtdRegBloco0;
			qtdRegBlocoI = this.qtdRegBlocoI;
			qtdTotReg = this.qtdTotReg;
		}

		if (registroMarcado("9001", listRegistros)) {
			gerarRegistro9001(qtdRegBloco0.add(qtdRegBlocoI));

			totalizarRegistro(parametro.getFormaEscrituracao(), "9001", BigDecimal.ONE);
		}

		// 9990 and 9999 are counted before totalizarBloco, so they enter both the block total and
		// the 9900 listing before they are written.
		if (registroMarcado("9990", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "9990", BigDecimal.ONE);
		}

		if (registroMarcado("9999", listRegistros)) {
			totalizarRegistro(parametro.getFormaEscrituracao(), "9999", BigDecimal.ONE);
		}

		BigDecimal qtdRegBloco = totalizarBloco(parametro.getFormaEscrituracao(), "9", queMReg9900);

		// totalizarBloco ran before any 9900 line existed, so the 9900 lines are counted here and
		// added afterwards. Example: 9001, 9990 and 9999 give a block total of 3. Twelve lines
		// from gerarRegistro9900 plus the 9900 line itself give 13, so 9990 reports 16.
		if (registroMarcado("9900", listRegistros)) {
			qtdReg9900 = gerarRegistro9900(queMReg9900);
			qtdReg9900 = qtdReg9900.add(BigDecimal.ONE); // Adicionando o próprio registro 9900
			inserirRegistro9900(qtdReg9900);
		}

		qtdRegBloco = qtdRegBloco.add(qtdReg9900);

		if (registroMarcado("9990", listRegistros)) {
			gerarTotalizador("9990", qtdRegBloco);
		}

		// BigDecimal is immutable, so only the local copy grows and the stored counters for this
		// generation stay unchanged.
		qtdTotReg = qtdTotReg.add(qtdRegBloco);

		if (registroMarcado("9999", listRegistros)) {
			gerarTotalizador("9999", qtdTotReg);
		}

		return qtdTotReg;
	}

	private void gerarRegistro0000() throws Exception {
		listValuesRecord.clear();

		getDadosEmpresa();

		listValuesRecord.add("0000"); // REG
		listValuesRecord.add("LECD"); // COD_VER
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(parametro.getDtInicial())); // DT_INI
		listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(parametro.getDtFinal())); // DT_FIM
		listValuesRecord.add(getRazaoSocial().trim()); // NOME
		// Left-padded with zeros to 14 digits.
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")).trim(), 14, '0'));// CNPJ
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("UF"))); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("INSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CODMUNFIS")), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("INSCMUN")).trim()); // IM
		listValuesRecord.add(codIseAuxiliar); // IND_ISE - USADO EM AMBOS AS VERSAO LAYOUT
		// Empty indicators default to "0".
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndSitPeriodo()) ? "0" : parametro.getIndSitPeriodo()); // IND_SIT_ESP
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndExistenciaNire()) ? "0" : parametro.getIndExistenciaNire()); // IND_NIRE
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndFinalidadeEscrituracao()) ? "0" : parametro.getIndFinalidadeEscrituracao()); // IND_FIN_ESC
		listValuesRecord.add(StringUtils.isEmpty(parametro.getHashEscrituracaoSubst()) ? "" : parametro.getHashEscrituracaoSubst()); // COD_HASH_SUB
		
		// Field positions follow the layout version: NIRE_SUBST exists only in version 4, and
		// IND_ESC_CONS only from version 5 on. getVersaoLayout must be numeric, or parseInt throws
		// NumberFormatException.
		if (Integer.parseInt(parametro.getVersaoLayout()) == 4) {
			listValuesRecord.add(StringUtils.isEmpty(parametro.getNireEscrituracaoSubst()) ? "" : parametro.getNireEscrituracaoSubst()); // NIRE_SUBST
		}
		
		listValuesRecord.add(StringUtils.isEmpty(parametro.getIndEntAuditoriaIndependente()) ? "0" : parametro.getIndEntAuditoriaIndependente()); // IND_EMP_AUD
		// empresaContabilidadeVO must already be loaded. A null TPOEMPRESA leaves COD_TIP_ECD and
		// COD_SCP empty.
		BigDecimal tpoEmpresa = empresaContabilidadeVO.asBigDecimal("TPOEMPRESA");
		listValuesRecord.add(tpoEmpresa == null ? "" : tpoEmpresa.toString()); //COD_TIP_ECD
		// COD_SCP is filled only when TPOEMPRESA is above 1, and then repeats the company CNPJ.
		listValuesRecord.add(tpoEmpresa != null && tpoEmpresa.intValue() > 1 ? StringUtils.padl(StringUtils.getNullAsEmpty(getDadosEmpresa().getString("CGC")).trim(), 14, '0') : ""); //COD_SCP
		listValuesRecord.add("N"); //IND_REC_ALFA

		if (Integer.parseInt(parametro.getVersaoLayout()) >= 5) {
			listValuesRecord.add(parametro.isEscContConsolidada() ? "S" : "N"); // IND_ESC_CONS
		}

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	private void gerarRegistro0001() throws Exception {
		listValuesRecord.clear();

		BigDecimal totalRegistro = totalizarIndDad(parametro.getFormaEscrituracao(), "0", "0007");

		listValuesRecord.add("0001");
		listValuesRecord.add(totalRegistro.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 0 - bloco com dados; 1 - bloco sem dados

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	/**
	 * Appends to queMReg0007 without clearing it. gerarRegistro0007 writes from this list, so this
	 * must run first and only once per generation.
	 */
	private void processarRegistro0007() throws Exception {
		try {
			queReg0007.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queReg0007 = queReg0007.executeQuery();

			while (rs_queReg0007.next()) {
				// Cancellation is polled once per row.
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMReg0007Bean reg0007Bean = new QueMReg0007Bean();

				reg0007Bean.setRegistro("0007");
				reg0007Bean.setCodEntRef(StringUtils.getNullAsEmpty(rs_queReg0007.getString("CODENTREF")).trim());
				reg0007Bean.setCodInscr(StringUtils.getNullAsEmpty(rs_queReg0007.getString("CODINSCR")).trim());

				queMReg0007.add(reg0007Bean);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0007);
		}
	}

	private void gerarRegistro0007() throws Exception {
		for (QueMReg0007Bean reg0007Bean : queMReg0007) {
			BackgroundProcess.getInstance().isCanceledProcess();

			listValuesRecord.clear();
			listValuesRecord.add(reg0007Bean.getRegistro()); // REG
			listValuesRecord.add(reg0007Bean.getCodEntRef()); // COD_ENT_REF
			listValuesRecord.add(reg0007Bean.getCodInscr()); // COD_INSCR

			insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
		}
	}

	private void gerarRegistro0020() throws Exception {
		BigDecimal qtdReg0020 = BigDecimal.ZERO;
		boolean existeRegistroDasFiliais = false;
		try {
			queFiliais.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queFiliais = queFiliais.executeQuery();
			
			BigDecimal ind_dec = BigDecimal.ZERO;

			while (rs_queFiliais.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				queReg0020.setNamedParameter("CODEMP", rs_queFiliais.getBigDecimal("CODEMP"));
				rs_queReg0020 = queReg0020.executeQuery();

				if (rs_queReg0020.next()) {
					// Branch lines keep IND_DEC at 0.
					inserirRegistro0020(ind_dec);
					qtdReg0020 = qtdReg0020.add(BigDecimal.ONE);
				}
				// Set for every branch row even when it produced no 0020, so any branch at all
				// prevents the head-office fallback.
				existeRegistroDasFiliais = true;
			}
			
			if (!existeRegistroDasFiliais) {
				// Gerar Registro para a Matriz
				queMatriz.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				rs_queMatriz = queMatriz.executeQuery();
				
				if (rs_queMatriz.next()) {
					// A null CODEMPMATRIZ becomes zero. IND_DEC is 1 only when the head-office
					// code differs from the company being generated.
					if (BigDecimalUtil.getValueOrZero(rs_queMatriz.getBigDecimal("CODEMPMATRIZ")).compareTo(parametro.getCodEmpresa()) != 0) {
						ind_dec = BigDecimal.ONE; // Empresa possui matriz
					}
					queReg0020.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rs_queMatriz.getBigDecimal("CODEMPMATRIZ")));
					rs_queReg0020 = queReg0020.executeQuery();
					if (rs_queReg0020.next()) {
						inserirRegistro0020(ind_dec);
						qtdReg0020 = qtdReg0020.add(BigDecimal.ONE);
					}
				}
			}
	
			totalizarRegistro(parametro.getFormaEscrituracao(), "0020", qtdReg0020);
		} finally {
			JdbcUtils.closeResultSet(rs_queFiliais);
			JdbcUtils.closeResultSet(rs_queMatriz);
			JdbcUtils.closeResultSet(rs_queReg0020);
		}
	}

	/**
	 * Reads the current row of rs_queReg0020, so the caller must already have positioned it with
	 * next().
	 */
	private void inserirRegistro0020(BigDecimal ind_dec) throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("0020"); // REG
		listValuesRecord.add(ind_dec.toString()); // IND_DEC
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0020.getString("CGC")).trim(), 14, '0')); // CNPJ
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("UF"))); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("INSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0020.getString("CODMUNFIS")), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0020.getString("INSCMUN")).trim()); // IM
		// NIRE is zero-padded to 11 digits, or left empty when blank.
		listValuesRecord.add(StringUtils.isEmpty(rs_queReg0020.getString("REGJUNTACOM")) ? "" : StringUtils.padl(rs_queReg0020.getString("REGJUNTACOM").trim(), 11, '0')); // NIRE

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	private void gerarRegistro0035() throws Exception {
		BigDecimal qtdReg0035 = BigDecimal.ZERO;
		try {
			queReg0035.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queReg0035 = queReg0035.executeQuery();

			while (rs_queReg0035.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				listValuesRecord.clear();
				listValuesRecord.add("0035"); // REG
				listValuesRecord.add(StringUtils.padl(rs_queReg0035.getString("CNPJ").trim(), 14, '0')); // CNPJ
				listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0035.getString("NOME"))); // NOME

				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdReg0035 = qtdReg0035.add(BigDecimal.ONE);
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "0035", qtdReg0035);
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0035);
		}
	}

	private void gerarRegistro0150(List<String> listRegistros) throws Exception {
		BigDecimal qtdReg0150 = BigDecimal.ZERO;
		BigDecimal qtdReg0180 = BigDecimal.ZERO;

		try {
			queReg0150.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queReg0150.setNamedParameter("DTINICIO", parametro.getDtInicial());
			queReg0150.setNamedParameter("DTFIM", parametro.getDtFinal());
			rs_queReg0150 = queReg0150.executeQuery();

			while (rs_queReg0150.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// gravarRegistro0150 and gerarRegistro0180 both read the current rs_queReg0150
				// row, so each participant's 0180 lines follow its 0150 line directly.
				gravarRegistro0150();

				qtdReg0150 = qtdReg0150.add(BigDecimal.ONE);
				qtdReg0180 = qtdReg0180.add(gerarRegistro0180(listRegistros));
			}

			totalizarRegistro(parametro.getFormaEscrituracao(), "0150", qtdReg0150);
			totalizarRegistro(parametro.getFormaEscrituracao(), "0180", qtdReg0180);
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0150);
		}
	}

	private void gravarRegistro0150() throws Exception {
		listValuesRecord.clear();
		listValuesRecord.add("0150"); // REG
		// Zero-padded to 9 digits; for example, code 123 gives "000000123".
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPARC")).toString(), 9, '0')); // COD_PART
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("RAZAOSOCIAL")).trim()); // NOME
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPAISFIS")).toString(), 5, '0')); // COD_PAIS

		String cpf = "";
		String nit = "";
		String cnpj = "";

		// CPF and NIT are filled only for TIPPESSOA "F". Any other value, null included, gets a
		// CNPJ. The unused fields stay empty to keep their positions.
		if ("F".equals(StringUtils.getNullAsEmpty(rs_queReg0150.getString("TIPPESSOA")))) {
			cpf = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CGC_CPF")), 11, '0');
			nit = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CEI")), 11, '0');
		} else {
			cnpj = StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CGC_CPF")), 14, '0');
		}

		listValuesRecord.add(cnpj); // CNPJ
		listValuesRecord.add(cpf); // CPF
		listValuesRecord.add(nit); // NIT
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("UF")).trim()); // UF
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("IDENTINSCESTAD")).trim()); // IE
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("INSCESTADNAUF")).trim()); // IE_ST
		listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODMUNFIS")).toString(), 7, '0')); // COD_MUN
		listValuesRecord.add(StringUtils.getNullAsEmpty(rs_queReg0150.getString("INSCMUN"))); // IM
		listValuesRecord.add(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0150.getString("CEI")), 9, ' ')); // SUFRAMA

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}

	private BigDecimal gerarRegistro0180(List<String> listRegistros) throws Exception {
		BigDecimal qtdReg0180 = BigDecimal.ZERO;

		if (!registroMarcado("0180", listRegistros)) {
			// Returns zero when 0180 is unmarked, so the caller's 0180 total is unaffected.
			return qtdReg0180;
		}

		try {
			queReg0180.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queReg0180.setNamedParameter("CODPARC", BigDecimalUtil.getValueOrZero(rs_queReg0150.getBigDecimal("CODPARC")));
			queReg0180.setNamedParameter("DTINICIO", parametro.getDtInicial());
			queReg0180.setNamedParameter("DTFIM", parametro.getDtFinal());
			rs_queReg0180 = queReg0180.executeQuery();

			while (rs_queReg0180.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				listValuesRecord.clear();
				listValuesRecord.add("0180"); // REG
				// Two digits; for example, 1 becomes "01".
				listValuesRecord.add(StringUtils.padl(BigDecimalUtil.getValueOrZero(rs_queReg0180.getBigDecimal("CODREL")).toString(), 2, '0')); // IND_REL
				listValuesRecord.add(FORMAT_DATE_DDMMYYYY.format(rs_queReg0180.getTimestamp("DTINIREL"))); // DT_INI_REL
				// An open relationship leaves DT_FIM_REL empty.
				listValuesRecord.add(rs_queReg0180.getTimestamp("DTFIMREL") == null ? "" : FORMAT_DATE_DDMMYYYY.format(rs_queReg0180.getTimestamp("DTFIMREL"))); // DT_FIM_REL
				
				insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());

				qtdReg0180 = qtdReg0180.add(BigDecimal.ONE);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg0180);
		}

		return qtdReg0180;
	}

	private void gerarRegistroI001() throws Exception {
		listValuesRecord.clear();

		BigDecimal totalRegistro = totalizarIndDad(parametro.getFormaEscrituracao(), "I", "I010");

		listValuesRecord.add("I001");
		listValuesRecord.add(totalRegistro.compareTo(BigDecimal.ZERO) > 0 ? "0" : "1"); // 0 - bloco com dados; 1 - bloco sem dados

		insereLinhaLocal(listValuesRecord, parametro.getFormaEscrituracao());
	}
}
