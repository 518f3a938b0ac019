/*
 * Zeroes a company's result accounts for one reference month by writing accounting entries into a
 * new batch. buscaDataReferenciaEmpresa must run before anything that reads dtRef. The validators
 * (loteValido, intervaloGrupoValido, dataReferenciaValida, findContaResultado, validateCtPrejLuc)
 * can then check the inputs, and the balances from getIntervaloContas are passed to
 * aplicarResultado. getIntervaloContas reads the month's cisão dates to choose the balance period
 * and stores the first one in a field. aplicarResultado creates the batch header, posts one pair
 * of opposite entries per account against ctResultado, books the net result to the profit or loss
 * account, and finally writes the batch totals.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * Holds per-run parameters parsed once in the constructor, plus dtRef and the cisão date set by
 * later calls, so one instance serves a single company, batch and movement date.
 */
public class ZeramentoDeContasHelper {

	private EntityFacade dwfFacade;

	/**
	 * Connection for every native query here except the static CR check, which takes its own from
	 * the facade factory.
	 */
	private JdbcWrapper jdbc;

	private Element parametros;

	private BigDecimal codEmp;

	/**
	 * Company whose chart of accounts is searched when account codes given as text are resolved to
	 * CODCTACTB; kept apart from codEmp.
	 */
	private BigDecimal codempplacta;

	/**
	 * Batch number written on the MestreLote header and on every Lancamento created; with codEmp
	 * and dtRef it forms the header's primary key.
	 */
	private BigDecimal numLote;

	private Timestamp dtMov; // Data do Fechamento

	/**
	 * Not read from the XML; buscaDataReferenciaEmpresa sets it to the first day of the company's
	 * reference month, and every batch query and entry uses it.
	 */
	private Timestamp dtRef; // Data de Referência

	/**
	 * CODCTACTB of the result account that every closing pair posts against.
	 */
	private BigDecimal ctResultado;

	private BigDecimal codHistorico;

	private String descHistorico;

	/**
	 * Dotted group codes such as 3.1 that bound the accounts selected by getIntervaloContas and
	 * are compared level by level in intervaloGrupoValido.
	 */
	private String grupoInicial;

	private String grupoFinal;

	/**
	 * Account codes in CTACTB form, resolved to CODCTACTB by getCodCtaCtb only when the net result
	 * needs the account.
	 */
	private String ctPrejuizo;

	private String ctLucro;

	/**
	 * When true, the entries on the result account carry cost center 0; chkProj does the same for
	 * the project.
	 */
	private Boolean chkCentResult;

	private Boolean chkProj;

	/**
	 * Account code checked by validateCtPrejLuc.
	 */
	private String ctactb;

	private Timestamp dtPrimeiraCisaoAnteriorDtMov; // Primeira data de cisao encontrada no mes de movimento
	
	/**
	 * Lets getIntervaloContas go on when the month has cisões but dtMov is not one of them.
	 */
	private boolean permitirZerarComDataForaCisao;

	public ZeramentoDeContasHelper(EntityFacade dwfFacade, JdbcWrapper jdbc, Element parametros) throws Exception {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
		this.parametros = parametros;
		this.preencheParametrosFromXml(parametros);
	}

	/**
	 * Reads each attribute by name from the request element; dtRef and the cisão date stay null
	 * until later calls set them.
	 */
	private void preencheParametrosFromXml(Element parametros) throws Exception {
		codEmp = XMLUtils.getAttributeAsBigDecimal(parametros, "codEmp");
		codempplacta = XMLUtils.getAttributeAsBigDecimal(parametros, "codempplacta");
		numLote = XMLUtils.getAttributeAsBigDecimal(parametros, "numLote");
		dtMov = XMLUtils.getAttributeAsTimestamp(parametros, "dtMovimento");
		ctResultado = XMLUtils.getAttributeAsBigDecimal(parametros, "ctResultado");
		codHistorico = XMLUtils.getAttributeAsBigDecimal(parametros, "codHistorico");
		descHistorico = XMLUtils.getAttributeAsString(parametros, "descHistorico");
		grupoInicial = XMLUtils.getAttributeAsString(parametros, "grupoInicial");
		grupoFinal = XMLUtils.getAttributeAsString(parametros, "grupoFinal");
		ctPrejuizo = XMLUtils.getAttributeAsString(parametros, "ctPrejuizo");
		ctLucro = XMLUtils.getAttributeAsString(parametros, "ctLucro");
		chkCentResult = XMLUtils.getAttributeAsBoolean(parametros, "chkCentResult");
		chkProj = XMLUtils.getAttributeAsBoolean(parametros, "chkProj");
		ctactb = XMLUtils.getAttributeAsString(parametros, "ctactb");
		permitirZerarComDataForaCisao = XMLUtils.getAttributeAsBoolean(parametros, "permitirZerarComDataForaCisao"); 
	}

	/**
	 * Example: balances 100 and -300. The first pair debits ctResultado 100 and credits the
	 * account 100; the second credits ctResultado 300 and debits the account 300. The net is -200,
	 * so the profit account is credited 200 and ctResultado debited 200. totlote ends at 100 + 300
	 * + 200 = 600.
	 */
	public void aplicarResultado(ArrayList<LancamentoDTO> historicoLancamentos) throws Exception {
		// Passing a null date and batch makes the check cover every batch of the company's stored
		// reference month, before the batch is created.
		validarSeTemCRSemPoder(codEmp, null, null);
		criarLote();
		BigDecimal resultado = BigDecimal.ZERO;
		BigDecimal totlote = BigDecimal.ZERO;// Total Debito + Total Credito
		BigDecimal proxLanc = BigDecimal.ZERO;

		for (LancamentoDTO l : historicoLancamentos) {
			// Null and zero balances produce no entries and add nothing to the totals.
			if (BigDecimalUtil.getValueOrZero(l.getSoma()).doubleValue() == 0) {
				continue;
			}
			resultado = resultado.add(l.getSoma());
			totlote = totlote.add(l.getSoma().abs());
			// One number per pair: both entries below share proxLanc, and the next call reads the
			// maximum from the stored entries to get the following number.
			proxLanc = getProximoLancamento();
			lancarContaResultado(l, proxLanc);
			zerarContaContab(l, proxLanc);
		}
		if (!isZero(resultado)) {
			proxLanc = getProximoLancamento();
			// A negative net (credit balance) goes to the profit account and a positive one (debit
			// balance) to the loss account; the debit or credit side is chosen inside the two
			// posting methods.
			if (!isPositivo(resultado)) {
				BigDecimal ctLucro = getCodCtaCtb(this.ctLucro);
				lancarLucroOuPrejuizo(ctLucro, resultado, proxLanc);
				zerarContaResultado(resultado, ctLucro, proxLanc);

			} else {
				BigDecimal ctPrejuizo = getCodCtaCtb(this.ctPrejuizo);
				lancarLucroOuPrejuizo(ctPrejuizo, resultado, proxLanc);
				zerarContaResultado(resultado, ctPrejuizo, proxLanc);
			}
			// The result pair adds its amount once, the same way each account pair did in the
			// loop.
			totlote = totlote.add(resultado.abs());
		}
		atualizarLote(totlote);
	}

	/**
	 * Posts the entry that brings the account to zero: a positive (debit) balance is credited (R)
	 * and a negative one debited (D), with ctResultado as counterpart. The account's own cost
	 * center is kept, and so is its project unless the JivaW profile is active.
	 */
	private void zerarContaContab(LancamentoDTO l, BigDecimal proxLanc) throws Exception {
		// Cria instancia de uma nova Entidade
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO voLcto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");
		voLcto.setProperty("CODCTACTB", l.getCodctactb());
		voLcto.setProperty("CODCONPAR", ctResultado);
		voLcto.setProperty("CODEMP", codEmp);
		voLcto.setProperty("CODHISTCTB", codHistorico);
		voLcto.setProperty("COMPLHIST", descHistorico);
		voLcto.setProperty("CODUSU", codUsu);
		voLcto.setProperty("DTMOV", dtMov);
		voLcto.setProperty("REFERENCIA", dtRef);
		voLcto.setProperty("VENCIMENTO", TimeUtils.getNow());
		voLcto.setProperty("NUMLANC", proxLanc);
		voLcto.setProperty("NUMLOTE", numLote);
		voLcto.setProperty("LIBERADO", "S");
		
		if (isPositivo(l.getSoma())) {
			voLcto.setProperty("TIPLANC", "R");
			voLcto.setProperty("VLRLANC", l.getSoma());
		} else {
			voLcto.setProperty("TIPLANC", "D");
			voLcto.setProperty("VLRLANC", l.getSoma().abs());
		}
		voLcto.setProperty("CODCENCUS", l.getCodcencus());
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			voLcto.setProperty("CODPROJ", BigDecimal.ZERO);
		} else {
			voLcto.setProperty("CODPROJ", l.getCodproj());
		}

		// Grava atributos no novo registro de Lancamento
		dwfFacade.createEntity("Lancamento", voLcto);

	}

	/**
	 * Books the net result on the profit or loss account: a debit when the net is positive, a
	 * credit for its absolute value when negative, with cost center and project 0.
	 */
	private void lancarLucroOuPrejuizo(BigDecimal ctLucroOuPrejuizo, BigDecimal resultado, BigDecimal proxLanc) throws Exception {
		// Cria instancia de uma nova Entidade
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO voLcto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");
		voLcto.setProperty("CODCTACTB", ctLucroOuPrejuizo);
		voLcto.setProperty("CODCONPAR", ctResultado);
		voLcto.setProperty("CODEMP", codEmp);
		voLcto.setProperty("CODHISTCTB", codHistorico);
		voLcto.setProperty("COMPLHIST", descHistorico);
		voLcto.setProperty("CODUSU", codUsu);
		voLcto.setProperty("NUMLANC", proxLanc);
		voLcto.setProperty("NUMLOTE", numLote);
		voLcto.setProperty("REFERENCIA", dtRef);
		voLcto.setProperty("VENCIMENTO", TimeUtils.getNow());
		voLcto.setProperty("DTMOV", dtMov);
		voLcto.setProperty("LIBERADO", "S");
		if (isPositivo(resultado)) {
			voLcto.setProperty("TIPLANC", "D");
			voLcto.setProperty("VLRLANC", resultado);
		} else {
			voLcto.setProperty("TIPLANC", "R");
			voLcto.setProperty("VLRLANC", resultado.abs());
		}
		voLcto.setProperty("CODCENCUS", BigDecimal.ZERO);
		voLcto.setProperty("CODPROJ", BigDecimal.ZERO);
		// Grava atributos no novo registro de Lancamento
		dwfFacade.createEntity("Lancamento", voLcto);
	}

	/**
	 * Opposite side of lancarLucroOuPrejuizo on ctResultado. Combined with the per-account pairs,
	 * this leaves ctResultado's net movement in this batch at zero.
	 */
	private void zerarContaResultado(BigDecimal resultado, BigDecimal ctLucroOuPrejuizo, BigDecimal proxLanc) throws Exception {
		// Cria instancia de uma nova Entidade
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO voLcto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");
		voLcto.setProperty("CODCTACTB", ctResultado);
		voLcto.setProperty("CODCONPAR", ctLucroOuPrejuizo);
		voLcto.setProperty("CODEMP", codEmp);
		voLcto.setProperty("CODHISTCTB", codHistorico);
		voLcto.setProperty("COMPLHIST", descHistorico);
		voLcto.setProperty("CODUSU", codUsu);
		voLcto.setProperty("NUMLANC", proxLanc);
		voLcto.setProperty("NUMLOTE", numLote);
		voLcto.setProperty("REFERENCIA", dtRef);
		voLcto.setProperty("DTMOV", dtMov);
		voLcto.setProperty("VENCIMENTO", TimeUtils.getNow());
		voLcto.setProperty("LIBERADO", "S");
		if (isPositivo(resultado)) {
			voLcto.setProperty("TIPLANC", "R");
			voLcto.setProperty("VLRLANC", resultado);
		} else {
			voLcto.setProperty("TIPLANC", "D");
			voLcto.setProperty("VLRLANC", resultado.abs());
		}
		voLcto.setProperty("CODCENCUS", BigDecimal.ZERO);
		voLcto.setProperty("CODPROJ", BigDecimal.ZERO);
		// Grava atributos no novo registro de Lancamento
		dwfFacade.createEntity("Lancamento", voLcto);
	}

	/**
	 * Moves one account's balance onto ctResultado: a debit for a positive balance and a credit
	 * for a negative one, with the account as counterpart. Cost center and project are copied from
	 * the account unless chkCentResult or chkProj (or the JivaW profile, for the project) forces
	 * 0.
	 */
	private void lancarContaResultado(LancamentoDTO l, BigDecimal proxLanc) throws Exception {
		// Cria instancia de uma nova Entidade
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		DynamicVO voLcto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");
		voLcto.setProperty("CODCTACTB", ctResultado);
		voLcto.setProperty("CODCONPAR", l.getCodctactb());
		voLcto.setProperty("CODEMP", codEmp);
		voLcto.setProperty("CODHISTCTB", codHistorico);
		voLcto.setProperty("COMPLHIST", descHistorico);
		voLcto.setProperty("CODUSU", codUsu);
		voLcto.setProperty("REFERENCIA", dtRef);
		voLcto.setProperty("VENCIMENTO", TimeUtils.getNow());
		voLcto.setProperty("DTMOV", dtMov);
		voLcto.setProperty("NUMLOTE", numLote);
		voLcto.setProperty("NUMLANC", proxLanc);
		if (isPositivo(l.getSoma())) {
			// Tipo de lancamento conforme Saldo da Conta.
			voLcto.setProperty("TIPLANC", "D");
			voLcto.setProperty("VLRLANC", l.getSoma());
		} else {
			voLcto.setProperty("TIPLANC", "R");
			voLcto.setProperty("VLRLANC", l.getSoma().abs());
		}
		voLcto.setProperty("LIBERADO", "S");

		if (!this.chkCentResult) {
			voLcto.setProperty("CODCENCUS", l.getCodcencus());
		} else {
			voLcto.setProperty("CODCENCUS", BigDecimal.ZERO);
		}
		
		if (!ApplicationProfileManager.getInstance().isJivaW() && !this.chkProj) {
			voLcto.setProperty("CODPROJ", l.getCodproj());
		} else {
			voLcto.setProperty("CODPROJ", BigDecimal.ZERO);
		}

		// Grava atributos no novo registro de Lancamento
		dwfFacade.createEntity("Lancamento", voLcto);
	}

	private boolean isZero(BigDecimal resultado) {
		// compareTo ignores scale, so 0.00 counts as zero.
		return resultado.compareTo(BigDecimal.ZERO) == 0;
	}

	private boolean isPositivo(BigDecimal resultado) {
		// BigDecimal.compareTo returns only -1, 0 or 1, so this is a strict greater-than-zero
		// test; zero is not positive.
		return resultado.compareTo(BigDecimal.ZERO) == 1;
	}

	/**
	 * Returns MAX(NUMLANC)+1 for this company, reference and batch, or 1 when the batch has no
	 * entries; with entries 1 to 3 stored it gives 4.
	 */
	private BigDecimal getProximoLancamento() throws Exception {
		NativeSql sqlUltimoLancamento = new NativeSql(jdbc);
		BigDecimal numeroLancamento = BigDecimal.ONE;
		sqlUltimoLancamento.appendSql("SELECT nullValue(MAX(NUMLANC),0)+1 AS ultimoLancamento FROM TCBLAN WHERE CODEMP = :codEmp AND REFERENCIA = :dtRef AND NUMLOTE = :numLote");
		sqlUltimoLancamento.setNamedParameter("codEmp", codEmp);
		sqlUltimoLancamento.setNamedParameter("dtRef", dtRef);
		sqlUltimoLancamento.setNamedParameter("numLote", numLote);
		ResultSet rs = sqlUltimoLancamento.executeQuery();
		if (rs.next()) {
			numeroLancamento = rs.getBigDecimal("ultimoLancamento");
		}
		rs.close();
		NativeSql.releaseResources(sqlUltimoLancamento);
		return numeroLancamento;
	}

	/**
	 * Builds one LancamentoDTO per account in the group range, holding its balance for the period
	 * being closed. It scans the cisão dates in dtMov's month, picks the period start, then edits
	 * the balance query text before running it. Sets dtPrimeiraCisaoAnteriorDtMov as a side
	 * effect.
	 */
	public ArrayList<LancamentoDTO> getIntervaloContas() throws Exception {
		NativeSql queTcbise = new NativeSql(this.jdbc);
		queTcbise.loadSql(this.getClass(), "queTCBISE.sql");
		queTcbise.setScrollableResult(true);
		queTcbise.setNamedParameter("CODEMP", codEmp);
		queTcbise.setNamedParameter("DTINI", new Timestamp( TimeUtils.getMonthStart( dtMov.getTime() )));
		queTcbise.setNamedParameter("DTFIM", new Timestamp( TimeUtils.getMonthEnd( dtMov.getTime() )));
		ResultSet rsetIse = null;

		// Reset so a second call on the same instance does not reuse an earlier scan.
		dtPrimeiraCisaoAnteriorDtMov = null;
		boolean ehDataCisao = false;
		try {
			rsetIse = queTcbise.executeQuery();
			//Percorre as cisoes do mes de movimento (dtMov) ate encontrar a propria dtMov
			while (rsetIse.next()) {
				if (dtPrimeiraCisaoAnteriorDtMov == null) {
					// Guarda a primeira data de cisao retornada
					dtPrimeiraCisaoAnteriorDtMov = rsetIse.getTimestamp("DTMOV");
				}

				// Compares exact milliseconds, so a dtMov on the same day but at another time of
				// day does not match.
				if (dtMov.getTime() == rsetIse.getTimestamp("DTMOV").getTime()) {
					ehDataCisao = true;
					break;
				}				
			}

		} finally {
			JdbcUtils.closeResultSet(rsetIse);
			NativeSql.releaseResources(queTcbise);
		}
		
		// A month with cisões requires dtMov to be one of them unless
		// permitirZerarComDataForaCisao is set; a month with none has no such rule.
		if (dtPrimeiraCisaoAnteriorDtMov != null && !permitirZerarComDataForaCisao && !ehDataCisao ) {
			throw new CisaoForaDaDataException();
		}

		Timestamp datIni = null;
		// Example: the first cisão on the 10th and dtMov on the 20th give datIni the 11th, so only
		// movement from the 11th to the 20th is summed. With dtMov on or before the 10th, or with
		// no cisão, the period starts at dtRef.
		if (dtPrimeiraCisaoAnteriorDtMov != null && dtMov.getTime() > 0 && (dtMov.getTime() > dtPrimeiraCisaoAnteriorDtMov.getTime())) {
			// dia seguinte a cisao
			datIni = new Timestamp(TimeUtils.add(dtPrimeiraCisaoAnteriorDtMov.getTime(),1,Calendar.DATE));
		} else {
			datIni = dtRef;
		}

		NativeSql queSaldos = new NativeSql(this.jdbc);
		queSaldos.loadSql(this.getClass(), "queSaldos.sql");
		// Full-month case: no cisão, and dtMov exactly at the month end as TimeUtils computes it.
		// The placeholders become opening balance plus monthly debit minus credit, with a filter
		// for a non-zero total, and no date parameters are bound.
		if (dtPrimeiraCisaoAnteriorDtMov == null && dtMov.getTime() == TimeUtils.getMonthEnd(dtMov.getTime())) {
			StringUtils.replaceString("/*SALDOINICMES*/", "SAL.SALDOINICMES +", queSaldos.getSqlBuf(), true);
			StringUtils.replaceString("/*DEBCREDCHEIO*/", "(SAL.DEBMES - SAL.CREDMES) AS SOMA", queSaldos.getSqlBuf(), true);
			StringUtils.replaceString("/*FILTROSALDOZERO*/", "AND  ((SAL.SALDOINICMES + SAL.DEBMES - SAL.CREDMES) <> 0)", queSaldos.getSqlBuf(), true);
		} else {
			// The opening balance is included when the month has no cisão or dtMov is on or before
			// the first one. Otherwise the period starts the day after the cisão, as computed above.
			if (dtPrimeiraCisaoAnteriorDtMov == null || dtMov.getTime() <= dtPrimeiraCisaoAnteriorDtMov.getTime()) {
				StringUtils.replaceString("/*SALDOINICMES*/", " SAL.SALDOINICMES + ", queSaldos.getSqlBuf(), true);
			}

			// Partial case uses the section marked DEBCREDPARCIAL, bounded by DATINI and DTFIM. No
			// zero-balance filter is substituted here, and zero balances are skipped later by
			// aplicarResultado.
			queSaldos.removeSQLComment("DEBCREDPARCIAL");
			// datIni ou primeira data depois da cisao anterior
			queSaldos.setNamedParameter("DATINI", datIni);
			queSaldos.setNamedParameter("DTFIM", dtMov);
		}
		queSaldos.setNamedParameter("CODEMP", codEmp);
		queSaldos.setNamedParameter("REFERENCIA", dtRef);
		queSaldos.setNamedParameter("GRUPO1", grupoInicial);
		queSaldos.setNamedParameter("GRUPO2", grupoFinal);
		// Passed both as exact values and as LIKE-style prefixes, e.g. 3.1 and 3.1%.
		queSaldos.setNamedParameter("GRUPO1LIKE", grupoInicial + "%");
		queSaldos.setNamedParameter("GRUPO2LIKE", grupoFinal + "%");

		ArrayList<LancamentoDTO> historicoLancamentos = new ArrayList<LancamentoDTO>();

		ResultSet rs = null;
		try {
			for (rs = queSaldos.executeQuery(); rs.next();) {
				LancamentoDTO l = new LancamentoDTO(rs, codEmp);
				historicoLancamentos.add(l);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queSaldos);
		}
		return historicoLancamentos;
	}

	/**
	 * Resolves a CTACTB code to its CODCTACTB in codempplacta's chart, or returns null when no
	 * account matches.
	 */
	private BigDecimal getCodCtaCtb(String ctactb) throws Exception {
		NativeSql sqlCodCtaCtb = new NativeSql(jdbc);
		sqlCodCtaCtb.appendSql("SELECT CODCTACTB FROM TCBPLA WHERE CTACTB = :ctactb AND CODEMP = :CODEMPLACTA");
		sqlCodCtaCtb.setNamedParameter("ctactb", ctactb);
		sqlCodCtaCtb.setNamedParameter("CODEMPLACTA", codempplacta);
		ResultSet rs = null;
		try {
			rs = sqlCodCtaCtb.executeQuery();
			if (!rs.next())
				return null;
			return rs.getBigDecimal("CODCTACTB");
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlCodCtaCtb);
		}
	}

	/**
	 * Creates the batch header with situação A and zero totals. Its comment records the current
	 * server time as dd/MM/yyyy HH:mm.
	 */
	private void criarLote() throws Exception {
		// Cria novo Lote.
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String comentarios = "Encerramento das Contas de Resultado em "+ sdf.format(new Date());
		DynamicVO voLote = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MestreLote");
		voLote.setProperty("CODEMP", codEmp);
		voLote.setProperty("REFERENCIA", dtRef);
		voLote.setProperty("DTMOV", dtMov);
		voLote.setProperty("NUMLOTE", numLote);
		voLote.setProperty("TOTLOTE", BigDecimal.ZERO);
		voLote.setProperty("ULTLANC", BigDecimal.ZERO); // TOTLOTE e ULTLANC sao atualizados em atualizarLote
		voLote.setProperty("COMENTARIOS", comentarios);
		voLote.setProperty("SITUACAO", "A");
		voLote.setProperty("CODUSU", codUsu);
		dwfFacade.createEntity("MestreLote", voLote);
	}

	/**
	 * ULTLANC receives the last NUMLANC used, as the other writers of the lote do.
	 */
	private void atualizarLote(BigDecimal totalLote) throws Exception {
		// Desabilita a validacao de alteracao do total do lote
		JapeSession.putProperty("habilita.validacao.alteracao.total.lote", false);

		// The next number minus one is the highest NUMLANC stored: after three pairs, 4 - 1 = 3,
		// and with no entries it is 0.
		BigDecimal proximoLancamento = getProximoLancamento();
		DynamicVO voLote = null;
		// Key order is codEmp, dtRef, numLote, the same fields criarLote sets.
		PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("MestreLote", new Object[] { codEmp, dtRef, numLote });

		voLote = (DynamicVO) loteEntity.getValueObject();
		voLote.setProperty("TOTLOTE", totalLote);
		voLote.setProperty("ULTLANC", proximoLancamento.subtract(BigDecimal.ONE));

		loteEntity.setValueObject(voLote);
	}

	/**
	 * True only when no MestreLote exists yet with this company, reference and batch number.
	 */
	public boolean loteValido() throws Exception {
		String sql = " this.CODEMP = ? AND this.REFERENCIA = ? AND this.NUMLOTE = ?";
		Object[] params = new Object[] { codEmp, dtRef, numLote };
		FinderWrapper finderLotes = new FinderWrapper("MestreLote", sql, params);
		finderLotes.setMaxResults(-1);
		Collection<DynamicVO> listLotes = dwfFacade.findByDynamicFinderAsVO(finderLotes);

		return listLotes.isEmpty();
	}

	/**
	 * Example: 3.1 against 3.1.2 pads the first to [3, 1, 0]; at the third level 0 < 2, so it
	 * returns true. 4 against 3.9 compares [4, 0] with [3, 9], and 4 > 3 returns false. Equal
	 * groups are valid.
	 */
	public boolean intervaloGrupoValido() throws Exception {
		List<BigDecimal> arrayGrupoInicial = getGrupoAsBigdecimalList(this.grupoInicial);
		List<BigDecimal> arrayGrupoFinal = getGrupoAsBigdecimalList(this.grupoFinal);

		// Completa com zeros o grupo mais curto para comparar nivel a nivel.

		int lengGrupoInicial = arrayGrupoInicial.size();
		int lengGrupoFinal = arrayGrupoFinal.size();

		if (lengGrupoInicial != lengGrupoFinal) {
			if (lengGrupoInicial < lengGrupoFinal) {
				for (; lengGrupoInicial < lengGrupoFinal; lengGrupoInicial++) {
					arrayGrupoInicial.add(BigDecimal.ZERO);
				}

			} else {
				for (; lengGrupoFinal < lengGrupoInicial; lengGrupoFinal++) {
					arrayGrupoFinal.add(BigDecimal.ZERO);
				}
			}
		}

		BigDecimal nivelInicial = BigDecimal.ZERO;
		BigDecimal nivelFinal = BigDecimal.ZERO;
		for (int i = 0; i < arrayGrupoInicial.size(); i++) {
			nivelInicial = arrayGrupoInicial.get(i);
			nivelFinal = arrayGrupoFinal.get(i);
			int cmp = nivelInicial.compareTo(nivelFinal);
			if (cmp == 1) {
				return false;
			} else if (cmp == -1) {
				return true;
			}
		}
		return true;
	}

	/**
	 * Pattern.quote is needed because split takes a regex, and a bare dot would match any
	 * character. "3.1.2" gives [3, 1, 2]; "4" gives [4].
	 */
	public List<BigDecimal> getGrupoAsBigdecimalList(String grupo) {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		if (grupo.contains(".")) {
			String[] niveis = grupo.split(Pattern.quote("."));
			for (int i = 0; i < niveis.length; i++) {
				result.add(StringUtils.convertToBigDecimal(niveis[i]));
			}

		} else {
			result.add(StringUtils.convertToBigDecimal(grupo));
		}
		return result;

	}

	/**
	 * Returns the company's configured result account as an element with codctactb, ctactb and
	 * descrcta. It throws when no account is configured or when the account requires a cost center
	 * or project.
	 */
	public Element findContaResultado() throws Exception {
		DynamicVO voEmpresa = getEmpresaContabilidadeVO(codEmp);
		BigDecimal codctactbencres = (BigDecimal) voEmpresa.getProperty("CODCTACTBENCRES");
		Element ctResultado = new Element("ctResultado");
		if(codctactbencres != null) {
			DynamicVO voContaResultado = (DynamicVO) dwfFacade.findEntityByPrimaryKey("PlanoConta", codctactbencres).getValueObject();
			XMLUtils.addAttributeElement(ctResultado, "codctactb", voContaResultado.getProperty("CODCTACTB").toString());
			XMLUtils.addAttributeElement(ctResultado, "ctactb", voContaResultado.getProperty("CTACTB").toString());
			XMLUtils.addAttributeElement(ctResultado, "descrcta", voContaResultado.getProperty("DESCRCTA").toString());
			
			boolean isJivaW = ApplicationProfileManager.getInstance().isJivaW();
			// The project requirement is checked only outside the JivaW profile; a cost-center
			// requirement always blocks.
			if ((!isJivaW && "S".equals(voContaResultado.asString("PROJOBRIG"))) || "S".equals(voContaResultado.asString("CENCUSOBRIG"))) {
				throw new Exception(I18nServerSideBundle.getString("msgAlertConfCtResult", ZeramentoDeContasHelper.class, new Object[]{codctactbencres, codEmp}));
			}
		} else {
			throw new Exception(I18nServerSideBundle.getString("msgConfigContaResult", ZeramentoDeContasHelper.class));
		}
		
		return ctResultado;
	}
	
	/**
	 * Rejects a ctactb account that requires a cost center or project, judged on the first
	 * matching plan row. An unknown code returns without error.
	 */
	public void validateCtPrejLuc() throws Exception {
		BigDecimal codctactb = getCodCtaCtb(this.ctactb);
		if(codctactb == null) {
			return;
		}
		FinderWrapper finderPlanoContas  = new FinderWrapper("PlanoConta", " this.CODCTACTB=?", codctactb);
		finderPlanoContas.setMaxResults(-1);
		List<DynamicVO> voListPlanoConta= (List<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finderPlanoContas);
		
		if(voListPlanoConta != null && !voListPlanoConta.isEmpty()) {
			if ("S".equals(voListPlanoConta.get(0).asString("CENCUSOBRIG")) || "S".equals(voListPlanoConta.get(0).asString("PROJOBRIG"))) {
				throw new Exception(I18nServerSideBundle.getString("msgAlertConfCtPrejLuc", ZeramentoDeContasHelper.class));				
			}
		}
	}

	/**
	 * Must run before any method that reads dtRef. Throws when the company has no reference date.
	 */
	public void buscaDataReferenciaEmpresa() throws Exception {
		DynamicVO voEmpresaContabilidade = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
		Timestamp referencia = voEmpresaContabilidade.asTimestamp("REFERENCIA");
		if(referencia == null) {
			throw new Exception(I18nServerSideBundle.getString("msgEmpresaSemReferencia", ZeramentoDeContasHelper.class, new Object[]{codEmp}));
		}
		//A data de referencia dever ser trabalhada como inicio do mes.
		this.dtRef = new Timestamp( TimeUtils.getMonthStart( referencia.getTime() ));
	}

	/**
	 * True when dtRef and dtMov fall in the same month, e.g. a reference of 01/03 and a movement
	 * on 31/03.
	 */
	public Boolean dataReferenciaValida() {
		return TimeUtils.getMonthStart(this.dtRef.getTime()) == TimeUtils.getMonthStart(this.dtMov.getTime());
	}
	
	/**
	 * For a company that does not use cost centers, fails when any entry of the reference month
	 * (or only of nroLote, when given) carries a non-zero cost center. The message shows the month
	 * as MM/yyyy and appends the batch when one is given.
	 */
	public static void validarSeTemCRSemPoder(BigDecimal codEmp, Timestamp dtRef, BigDecimal nroLote) throws Exception {
		DynamicVO empCtbVO = getEmpresaContabilidadeVO(codEmp);
		if (empCtbVO != null && !empCtbVO.asBoolean("UTILCENCUS")) {
			// Without a date, the company's own reference month is checked.
			if(StringUtils.isEmpty(dtRef)) {
				dtRef = empCtbVO.asTimestamp("REFERENCIA");
			}
			if (possuiLancamentoComCR(codEmp, dtRef, nroLote)) {
				SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
				StringBuilder msg = new StringBuilder(I18nServerSideBundle.getString("msgEmpresaNaoPermiteCR", ZeramentoDeContasHelper.class, null, new Object[] { sdf.format(dtRef) }));
				if(!StringUtils.isEmpty(nroLote)) {
					msg.append(" Lote: " + nroLote);
				}
				throw new Exception(msg.toString());
			}
		}
	}
	
	/**
	 * Any failure of the lookup is rethrown with a fixed message and the original as cause.
	 */
	private static DynamicVO getEmpresaContabilidadeVO(BigDecimal codEmp) throws Exception {
		DynamicVO voEmpresa = null;

		try {
			voEmpresa = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);
		} catch (Exception e) {
			throw new Exception("Empresa contabilidade não encontrada.", e);
		}
		
		return voEmpresa;
	}

	/**
	 * Counts entries with a non-zero cost center. An empty reference returns false without
	 * querying.
	 */
	private static boolean possuiLancamentoComCR(BigDecimal codEmp, Timestamp referencia, BigDecimal nroLote) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		ResultSet rs = null;
		boolean possuiLanc = false;
		NativeSql sql = new NativeSql(jdbc);
		
		try {
			if(!StringUtils.isEmpty(referencia)) {
				sql.appendSql(" SELECT COUNT(1) AS QTD ");
				sql.appendSql(" FROM TCBLAN ");
				sql.appendSql(" WHERE CODEMP = :CODEMP ");
				sql.appendSql(" AND CODCENCUS <> 0 "); //apenas os lançamentos com Centro de Resultado informado
				sql.appendSql(" AND REFERENCIA=  :REFERENCIA ");
				// A null or zero batch is bound as 0, which matches every batch of the reference.
				sql.appendSql(" AND (:NROLOTE = 0 OR NUMLOTE = :NROLOTE)");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("NROLOTE", BigDecimalUtil.getValueOrZero(nroLote));
				rs = sql.executeQuery();
				if (rs.next())
					possuiLanc = rs.getInt("QTD") > 0;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
		return possuiLanc;
	}
	
	/**
	 * Thrown by getIntervaloContas when the month has cisões, dtMov is not one of them, and the
	 * override is off. Its own type lets callers tell it apart from other failures.
	 */
	public static class CisaoForaDaDataException extends Exception {
		public CisaoForaDaDataException() {
			super();
		}
		
		public CisaoForaDaDataException(String message) {
			super(message);
		}
		
		public CisaoForaDaDataException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public CisaoForaDaDataException(Throwable cause) {
			super(cause);
		}
	}
}
