/*
 * Consolidates the accounting of several origin companies into one destination company for a
 * chosen period and fiscal year. preencheParametrosFromXml must run first, because every other
 * method reads the origin list, destination code, chart of accounts, flags and interval that it
 * stores in fields. The caller then creates or updates the destination's company and accounting
 * rows, copies the origins' batches and entries month by month, and fills balances through stored
 * procedures or entity inserts. A ParametroSistema row under a fixed key can mark the destination
 * while a consolidation runs. The validation methods compare the fiscal years, chart of accounts
 * and existing rows before any writes happen.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.FaturamentoProRataHelpper.Intervalo;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jdom.Element;

public class ConsolidacaoDeEmpresasHelper {
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
	
	/**
	 * Sorted ascending by preencheParametrosFromXml, so index 0 always holds the smallest origin
	 * code.
	 */
	private List<BigDecimal> codEmpresasOrigem;
	private String exercicio;
	private BigDecimal codEmpDestino;
	private BigDecimal planoConta;
	private Boolean preservarNomeEmpDestino;
	private Boolean consolidaSemMovimento;
	private Boolean existeEmpresa;
	/**
	 * Start and end of the period, parsed from dd/MM/yyyy text at midnight in the server's default
	 * time zone.
	 */
	private Intervalo intervaloSelecionado;	
	/**
	 * Key of the ParametroSistema row that inserirParamConsolidandoEmp creates and
	 * removerParamConsolidandoEmp deletes.
	 */
	private final String CHAVE_CONSOLIDANDO_EMP = "CONSOLIDANDOEMP";

	public ConsolidacaoDeEmpresasHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}

	/**
	 * Each child element of parametros names one origin company in its codEmp attribute.
	 * dataInicial, dataFinal, exercicio and planoConta are required attributes, while the others
	 * may be absent. A malformed date makes SimpleDateFormat.parse throw ParseException, and no
	 * interval is stored in that case.
	 */
	public void preencheParametrosFromXml(Element parametros) throws Exception {
		List<Element> empresasOrigem = parametros.getChildren();
		codEmpresasOrigem = new ArrayList<BigDecimal>();
		
		for(Element codEmpOrigem:empresasOrigem) {
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(codEmpOrigem, "codEmp");
			codEmpresasOrigem.add(codEmp);
		}
		
		// This sort is what lets buscarInfoEmpOrigem take the first element as the smallest code.
		// For example, codes 7, 2, 5 become 2, 5, 7.
		Collections.sort(codEmpresasOrigem, new Comparator<BigDecimal>() {
			public int compare(BigDecimal o1, BigDecimal o2) {
				return o1.compareTo(o2);
			}
		});
		
		String dataInicial = XMLUtils.getRequiredAttributeAsString(parametros, "dataInicial");
		String dataFinal = XMLUtils.getRequiredAttributeAsString(parametros, "dataFinal");
		exercicio = XMLUtils.getRequiredAttributeAsString(parametros, "exercicio");
		codEmpDestino = XMLUtils.getAttributeAsBigDecimal(parametros, "codEmpDestino");
		planoConta = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "planoConta");
		preservarNomeEmpDestino = XMLUtils.getAttributeAsBoolean(parametros, "preservarNomeEmpDestino");
		consolidaSemMovimento = XMLUtils.getAttributeAsBoolean(parametros, "consolidaSemMovimento");
		existeEmpresa = XMLUtils.getAttributeAsBoolean(parametros, "existeEmpresa");
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp dtInicio = new Timestamp(sdf.parse(dataInicial).getTime());
		Timestamp dtFim = new Timestamp(sdf.parse(dataFinal).getTime());
		
		intervaloSelecionado = new Intervalo();
		intervaloSelecionado.dtIni = dtInicio;
		intervaloSelecionado.dtFim = dtFim;
	}
	
	/**
	 * The company row is created before its accounting row, and both use the same CODEMP.
	 */
	public void criarEmpresaConsolidacao() throws Exception {
		insereTSIEMP();
		insereTCBEMP();
	}

	public void atualizarEmpresa() throws Exception {
		atualizarTSIEMP();
		atualizaTCBEMP();		
	}
	
	private void insereTSIEMP() throws Exception {
		// This session property is set to true before the Empresa entity is created, and
		// atualizarTSIEMP sets it the same way.
		JapeSession.putProperty("br.com.ignora.validacao.regime.tributario.partilha", true);
		DynamicVO voEmpresa = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Empresa");
		voEmpresa.setProperty("CODEMP", codEmpDestino);
		// The name is built from the sorted origin codes and is capped at 40 characters by
		// montarNomeEmpresa.
		String nomeEmpresa = montarNomeEmpresa(codEmpresasOrigem);
			voEmpresa.setProperty("NOMEFANTASIA", nomeEmpresa);
			voEmpresa.setProperty("RAZAOSOCIAL", nomeEmpresa);
		voEmpresa.setProperty("RAZAOABREV", "Consol.");
		dwfFacade.createEntity("Empresa", voEmpresa);
	}
	
	/**
	 * Builds the destination's accounting row. The period fields come from the earliest origin
	 * opening date, and the configuration fields are copied from the accounting row of the
	 * smallest origin code.
	 */
	private void insereTCBEMP() throws Exception {
		BigDecimal menorEmpOrigem = buscarInfoEmpOrigem(codEmpresasOrigem);
		DynamicVO voEmpresaContab = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EmpresaContabilidade");
		voEmpresaContab.setProperty("CODEMP", codEmpDestino);
		Timestamp dtMinAbertura = getMinDtAbertura(codEmpresasOrigem);
		// This is December 31 of the fiscal year, so a new company's accounting period runs to
		// year end rather than to the end of the selected interval.
		Timestamp fimAnoExercicio = getFimAno(exercicio);
		
		// CASO 4: menor DTABERTURA das empresas origem anterior a data inicial do período informado.
		if(dtMinAbertura.compareTo(intervaloSelecionado.dtIni)<0) {
			voEmpresaContab.setProperty("DTINICPERCTB", intervaloSelecionado.dtIni);
			voEmpresaContab.setProperty("DTFIMPERCTB", fimAnoExercicio);
			voEmpresaContab.setProperty("REFERENCIA", intervaloSelecionado.dtIni);
			voEmpresaContab.setProperty("DTABERTURA", dtMinAbertura);
			// CASO 3: menor DTABERTURA das empresas origem entre a data inicial e a data final do período informado
		} else if(dtMinAbertura.compareTo(intervaloSelecionado.dtIni)>=0 && dtMinAbertura.compareTo(intervaloSelecionado.dtFim)<=0) {
			voEmpresaContab.setProperty("DTINICPERCTB", dtMinAbertura);
			voEmpresaContab.setProperty("DTFIMPERCTB", fimAnoExercicio);
			voEmpresaContab.setProperty("REFERENCIA", intervaloSelecionado.dtIni);
			voEmpresaContab.setProperty("DTABERTURA", intervaloSelecionado.dtIni);
		}
		
		// The journal numbering, accountant, account mask, chart of accounts and posting options
		// below are all taken from this one origin.
		DynamicVO voOrigemEmpContab = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", menorEmpOrigem);
		voEmpresaContab.setProperty("NUMDIARIO", voOrigemEmpContab.asBigDecimal("NUMDIARIO"));
		voEmpresaContab.setProperty("ULTPAGDIARIO", voOrigemEmpContab.asBigDecimal("ULTPAGDIARIO"));
		voEmpresaContab.setProperty("CONTADOR", voOrigemEmpContab.asString("CONTADOR"));
		voEmpresaContab.setProperty("CRC", voOrigemEmpContab.asString("CRC"));
		voEmpresaContab.setProperty("MASCCTA", voOrigemEmpContab.asString("MASCCTA"));
		voEmpresaContab.setProperty("CODEMPPLACTA",  voOrigemEmpContab.asBigDecimal("CODEMPPLACTA"));
		voEmpresaContab.setProperty("UTILCENCUS", voOrigemEmpContab.asString("UTILCENCUS"));
		voEmpresaContab.setProperty("CTAREDAUT", voOrigemEmpContab.asString("CTAREDAUT"));
		voEmpresaContab.setProperty("NUMLOTESAUT", voOrigemEmpContab.asString("NUMLOTESAUT"));
		voEmpresaContab.setProperty("ACEITARHISTZERO", voOrigemEmpContab.asString("ACEITARHISTZERO"));
		voEmpresaContab.setProperty("ACEITARVLRLANC", voOrigemEmpContab.asString("ACEITARVLRLANC"));
		voEmpresaContab.setProperty("TIPATUALSALDOS", voOrigemEmpContab.asString("TIPATUALSALDOS"));
		voEmpresaContab.setProperty("SIMBVLRNEG", voOrigemEmpContab.asString("SIMBVLRNEG"));
		voEmpresaContab.setProperty("PERCRATEIO", voOrigemEmpContab.asBigDecimal("PERCRATEIO"));
		voEmpresaContab.setProperty("TIPPERIODO", voOrigemEmpContab.asString("TIPPERIODO"));
		voEmpresaContab.setProperty("UTILPROJ", voOrigemEmpContab.asString("UTILPROJ"));
		voEmpresaContab.setProperty("CODINSTRESP", voOrigemEmpContab.asString("CODINSTRESP"));
		// EMPCONSOLIDA "S" is the value that existeEmpConsolidacao checks for.
		voEmpresaContab.setProperty("EMPCONSOLIDA", "S");
		
		dwfFacade.createEntity("EmpresaContabilidade", voEmpresaContab);
	}
	
	/**
	 * Carries forward balances for accounts that had a nonzero balance in the previous month but
	 * have no destination balance row in the current month. It writes one Saldo row per result.
	 */
	public void insereContasSemMovimento() throws Exception {
		if (consolidaSemMovimento) {
			List<SaldoDTO> listCtaSemMovEComSaldo = buscarCtaSemMovEComSaldo();
			if (!listCtaSemMovEComSaldo.isEmpty()) {
				for (SaldoDTO s : listCtaSemMovEComSaldo) {
					lancarSaldo(s);
				}
			}
		}
	}

	public void atualizarSaldoInclusoes() throws Exception {
		// When batches are consolidated by procedure (see criarLotesEmpConsolidacao), this method
		// writes nothing.
		boolean isConsolidaPorProcedure = MGECoreParameter.getParameterAsBoolean("contab.consolidar.lote.por.procedure");
		if (isConsolidaPorProcedure) {
			return;
		}
		BigDecimal antCodCtaCtb = BigDecimal.ZERO;
		BigDecimal antCodCenCus = BigDecimal.ZERO;
		BigDecimal antCodProj = BigDecimal.ZERO;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		java.util.Date dtIni = new java.util.Date(intervaloSelecionado.dtIni.getTime());
		String dataInicio = sdf.format(dtIni);
		java.util.Date dtFim = new java.util.Date(intervaloSelecionado.dtFim.getTime());
		String dataFim = sdf.format(dtFim);

		StringBuffer sqlSb = new StringBuffer();

		// nullValue maps null account, cost center or project to 0, so the compareTo calls below
		// never see null. Entries are summed per key, month and entry type.
		sqlSb.append("SELECT nullValue(CODCTACTB,0) AS CODCTACTB , nullValue(CODCENCUS,0) AS CODCENCUS, nullValue(CODPROJ,0) AS CODPROJ, REFERENCIA, TIPLANC, SUM(VLRLANC) as VLRLANC");
		sqlSb.append("   FROM TCBLAN");
		sqlSb.append("  WHERE CODEMP = :CODEMP");
		// The bounds are sent as dd/MM/yyyy strings rather than timestamps.
		sqlSb.append("    AND REFERENCIA BETWEEN :REFINI AND :REFFIM");
		sqlSb.append(" GROUP BY CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, TIPLANC");
		sqlSb.append(" ORDER BY CODCTACTB, CODCENCUS, CODPROJ, REFERENCIA, TIPLANC");

		NativeSql sqlLancamento = new NativeSql(jdbc);
		sqlLancamento.appendSql(sqlSb.toString());
		sqlLancamento.setNamedParameter("CODEMP", this.codEmpDestino);
		sqlLancamento.setNamedParameter("REFINI", dataInicio);
		sqlLancamento.setNamedParameter("REFFIM", dataFim);

		ResultSet rs = null;
		try {
			rs = sqlLancamento.executeQuery();
			while (rs.next()) {
				String tipoLanc = rs.getString("TIPLANC");

				BigDecimal codCtaCtb = rs.getBigDecimal("CODCTACTB");
				BigDecimal codCenCus = rs.getBigDecimal("CODCENCUS");
				BigDecimal codProj = rs.getBigDecimal("CODPROJ");

				// Ao mudar conta/centro de resultado/projeto, gera saldo zerado para cada mês do período
				if (antCodCenCus.compareTo(codCenCus) != 0 || antCodProj.compareTo(codProj) != 0 || antCodCtaCtb.compareTo(codCtaCtb) != 0) {
					Date dataSaldo = new java.util.Date(dtIni.getTime());
					Timestamp dtSaldo = null;
					// setMonth keeps the day of month. An interval from the 1st of a month to the
					// 1st of the month two later produces three zero calls.
					while (dataSaldo.compareTo(dtFim) <= 0) {
						dtSaldo = new Timestamp(dataSaldo.getTime());
						atualizarTCBSAL(this.codEmpDestino, dtSaldo, tipoLanc, codCtaCtb, codCenCus, codProj,0D ,0D );
						dataSaldo.setMonth(dataSaldo.getMonth()+1);
					}
				}

				antCodCenCus = codCenCus;
				antCodCtaCtb = codCtaCtb;
				antCodProj = codProj;

				Date dtReferencia = rs.getDate("REFERENCIA");
				Double valorLanc = rs.getDouble("VLRLANC");
				
				Timestamp referencia = new Timestamp(dtReferencia.getTime());
				// The summed value is passed as both vlrLanc and diferenca.
				atualizarTCBSAL(this.codEmpDestino, referencia, tipoLanc, codCtaCtb, codCenCus, codProj,valorLanc ,valorLanc );

			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Runs stp_atualiza_saldo_inc once for one balance key and month. The first procedure argument
	 * is always the codEmpDestino field.
	 */
	private void atualizarTCBSAL(BigDecimal codEmp, Timestamp referencia, String tipoLancamento, BigDecimal codCtaCtb,  BigDecimal codCenCus,  BigDecimal codProj, Double vlrLanc, Double diferenca) throws Exception {
			
		CallableStatement cstmt = null;
			
		try {
			cstmt = jdbc.getConnection().prepareCall("{call stp_atualiza_saldo_inc(?,?,?,?,?,?,?,?)}");
			// A timeout of 0 means the JDBC driver applies no time limit.
			cstmt.setQueryTimeout(0);
			cstmt.setBigDecimal(1, this.codEmpDestino);
			cstmt.setTimestamp(2, referencia);
			cstmt.setString(3, tipoLancamento);
			cstmt.setBigDecimal(4, codCtaCtb);
			cstmt.setBigDecimal(5, codCenCus);
			cstmt.setBigDecimal(6, codProj);
			cstmt.setDouble(7, vlrLanc);
			cstmt.setDouble(8, diferenca);
		
			cstmt.execute();
		} finally {
			// A failure while closing is swallowed so that it cannot replace an exception thrown
			// by execute.
			try {
				if (cstmt != null) {
					cstmt.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	
	/**
	 * Stores the destination code in INTEIRO under CHAVE_CONSOLIDANDO_EMP with CODUSU 0.
	 * removerParamConsolidandoEmp deletes by exactly this pair.
	 */
	public void inserirParamConsolidandoEmp() throws Exception {
		DynamicVO parametro = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ParametroSistema");
		parametro.setProperty("CHAVE", CHAVE_CONSOLIDANDO_EMP);
		parametro.setProperty("TIPO", "L");
		parametro.setProperty("DESCRICAO", CHAVE_CONSOLIDANDO_EMP);
		parametro.setProperty("INTEIRO", codEmpDestino);
		parametro.setProperty("CODUSU", BigDecimal.ZERO);
		dwfFacade.createEntity("ParametroSistema", parametro);
	}
	
	public void removerParamConsolidandoEmp() throws Exception {
		// The composite key is CHAVE followed by CODUSU, matching the values written on insert.
		dwfFacade.removeEntity("ParametroSistema", new Object[]{CHAVE_CONSOLIDANDO_EMP, BigDecimal.ZERO});
	}
	
	/**
	 * Creates one Saldo row, copying the key, month, opening balance, debits and credits from the
	 * DTO without changing them.
	 */
	public void lancarSaldo(SaldoDTO s) throws Exception {
		DynamicVO voSaldo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Saldo");
		voSaldo.setProperty("CODEMP", s.getCodEmp());
		voSaldo.setProperty("CODCTACTB", s.getCodCtaCtb());
		voSaldo.setProperty("CODCENCUS", s.getCodCenCus());
		voSaldo.setProperty("CODPROJ", s.getCodProj());
		voSaldo.setProperty("REFERENCIA", s.getReferencia());
		voSaldo.setProperty("SALDOINICMES", s.getSaldoInicMes());
		voSaldo.setProperty("DEBMES", s.getDebMes());
		voSaldo.setProperty("CREDMES", s.getCredMes());
		dwfFacade.createEntity("Saldo", voSaldo);
	}

	/**
	 * Updates the existing company row in place. The name changes only when
	 * preservarNomeEmpDestino is false, but RAZAOABREV is always reset.
	 */
	private void atualizarTSIEMP() throws Exception {
		JapeSession.putProperty("br.com.ignora.validacao.regime.tributario.partilha", true);
		PersistentLocalEntity empEntity = dwfFacade.findEntityByPrimaryKey("Empresa", codEmpDestino);
		DynamicVO voEmpresa = (DynamicVO) empEntity.getValueObject();
		String nomeEmpresa = montarNomeEmpresa(codEmpresasOrigem);
		if (!preservarNomeEmpDestino) {
			voEmpresa.setProperty("NOMEFANTASIA", nomeEmpresa);
			voEmpresa.setProperty("RAZAOSOCIAL", nomeEmpresa);
		}

		voEmpresa.setProperty("RAZAOABREV", "Consol.");

		// The changes to the value object are written back through the entity.
		empEntity.setValueObject(voEmpresa);
	}
	
	/**
	 * Unlike insereTCBEMP, both cases here end the period at dtFim instead of year end, and
	 * DTABERTURA always receives the earliest origin opening. When that opening falls after dtFim,
	 * only DTABERTURA and EMPCONSOLIDA change.
	 */
	private void atualizaTCBEMP() throws Exception {
		PersistentLocalEntity empContabEntity = dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", codEmpDestino);
		DynamicVO voEmpresaContab = (DynamicVO) empContabEntity.getValueObject();
		
		Timestamp dtMinAbertura = getMinDtAbertura(codEmpresasOrigem);

		voEmpresaContab.setProperty("DTABERTURA", dtMinAbertura);
		
		if(dtMinAbertura.compareTo(intervaloSelecionado.dtIni)<0) {
			// CASO 1: DTINICPERCTB = DTINIPER e DTFIMPERCTB = DTFIMPER
			voEmpresaContab.setProperty("DTINICPERCTB", intervaloSelecionado.dtIni);
			voEmpresaContab.setProperty("DTFIMPERCTB", intervaloSelecionado.dtFim);
			voEmpresaContab.setProperty("REFERENCIA", intervaloSelecionado.dtIni);
		} else if(dtMinAbertura.compareTo(intervaloSelecionado.dtIni)>=0 && dtMinAbertura.compareTo(intervaloSelecionado.dtFim)<=0) {
			// CASO 2: DTINICPERCTB = menor DTABERTURA das empresas origem e DTFIMPERCTB = DTFIMPER
			voEmpresaContab.setProperty("DTINICPERCTB", dtMinAbertura);
			voEmpresaContab.setProperty("DTFIMPERCTB", intervaloSelecionado.dtFim);
			voEmpresaContab.setProperty("REFERENCIA", intervaloSelecionado.dtIni);
		}
		
		voEmpresaContab.setProperty("EMPCONSOLIDA", "S");
		
		empContabEntity.setValueObject(voEmpresaContab);
	}

	/**
	 * exercicio must parse as an integer year, or Integer.parseInt throws NumberFormatException.
	 * The result is December 31 of that year at 00:00.
	 */
	private Timestamp getFimAno(String exercicio) {
		Integer ano = Integer.parseInt(exercicio);
		// o ano do Timestamp é contado a partir de 1900
		// os meses começam em janeiro com valor 0, então dezembro (último mês) é 11
		return new Timestamp((ano-1900), 11, 31,0,0,0,0); 
	}
	
	/**
	 * dataRef is the first day of the month being processed. It is compared with each origin's
	 * accounting REFERENCIA, one origin after another, and the method throws at the first origin
	 * that fails.
	 */
	private void validarMesFechado(Timestamp dataRef) throws Exception {
		NativeSql sqlMesFechado = new NativeSql(jdbc);
		sqlMesFechado.setReuseStatements(true);
		
		java.util.Date referencia = null;
		
		sqlMesFechado.appendSql("SELECT REFERENCIA FROM TCBEMP WHERE CODEMP = :CODEMP");
		
		for (BigDecimal codEmpOrigem : codEmpresasOrigem) {
			sqlMesFechado.setNamedParameter("CODEMP", codEmpOrigem);
			
			ResultSet rs = null;
			try {
				rs = sqlMesFechado.executeQuery();
				// A company without an accounting row has no reference either.
				referencia = rs.next() ? rs.getDate("REFERENCIA") : null;
				if (null == referencia) {
					throw new Exception(I18nServerSideBundle.getString("msgErrorSemReferencia", ConsolidacaoDeEmpresasSPBean.class, new Object[]{codEmpOrigem}));
				}
				
				// Both dates are formatted only to fill in the error message.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				String dtReferencia = sdf.format(referencia);
				String dtRef = sdf.format(dataRef);
				
				// Each origin company must have its REFERENCIA on or after the month being
				// processed, otherwise the consolidation stops with msgErrorMesFechado. One
				// NativeSql serves every origin; its statement is released after each.
				if(referencia.compareTo(dataRef)<0) {
					throw new Exception(I18nServerSideBundle.getString("msgErrorMesFechado", ConsolidacaoDeEmpresasSPBean.class, new Object[]{codEmpOrigem,dtReferencia,dtRef}));
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sqlMesFechado);
			}	
		}
	}
	
	/**
	 * The outer query sums SALDOINICMES + DEBMES - CREDMES of the origins' previous-month rows per
	 * account, cost center and project. NOT EXISTS drops keys that already have a destination row
	 * in the current month, and HAVING drops sums of zero. For example, origin balances of 150 and
	 * -150 cancel out and are excluded, while 150 and -50 produce a carried balance of 100.
	 */
	private List<SaldoDTO> buscarCtaSemMovEComSaldo() throws Exception {
		List<SaldoDTO> ctaSemMovimento = new ArrayList<SaldoDTO>();
		
		NativeSql sqlCtaSemMovimento = new NativeSql(jdbc);
		
		// :REFERENCIA is selected as a constant column, so each result row carries the month it is
		// meant for.
		sqlCtaSemMovimento.appendSql("SELECT CODCTACTB, CODCENCUS, CODPROJ, :REFERENCIA, SUM(SALDOINICMES + DEBMES - CREDMES) AS SALDO");
		sqlCtaSemMovimento.appendSql("  FROM TCBSAL SANT");
		sqlCtaSemMovimento.appendSql(" WHERE REFERENCIA = :REFERENCIAANT");
		sqlCtaSemMovimento.appendSql("   AND NOT EXISTS (SELECT 1 FROM TCBSAL SN ");
		sqlCtaSemMovimento.appendSql("  \t\t\t\tWHERE SN.CODEMP = :CODEMPDEST");
		sqlCtaSemMovimento.appendSql(" \t\t\t\t\t  AND SN.CODCTACTB = SANT.CODCTACTB");
		sqlCtaSemMovimento.appendSql("\t\t\t\t\t  AND SN.CODCENCUS = SANT.CODCENCUS");
		sqlCtaSemMovimento.appendSql("\t\t\t\t\t  AND SN.CODPROJ = SANT.CODPROJ");
		sqlCtaSemMovimento.appendSql(" \t\t\t\t\t  AND SN.REFERENCIA = :REFERENCIA)");
		sqlCtaSemMovimento.appendSql("   AND ");
		// The IN clause limits the summed rows to the origin companies.
		sqlCtaSemMovimento.appendSql(SQLUtils.buildINClauseByValues("CODEMP", codEmpresasOrigem));
		sqlCtaSemMovimento.appendSql(" GROUP BY CODCTACTB,CODCENCUS,CODPROJ");
		sqlCtaSemMovimento.appendSql(" HAVING SUM(SALDOINICMES + DEBMES - CREDMES)<>0");
		
		// The same NativeSql is rerun once per month with new parameters; its statement is
		// released after each run.
		sqlCtaSemMovimento.setReuseStatements(true);
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		java.util.Date dtIni = new java.util.Date(intervaloSelecionado.dtIni.getTime());
		String dataInicio = sdf.format(dtIni);
		
		// Iterates month by month from dtIni to dtFim. Each month is validated first, unless it is
		// December, and is then queried.
		while(dtIni.compareTo(new java.util.Date(intervaloSelecionado.dtFim.getTime()))<=0) {
			// o mês 12 (dezembro) não passa pela validação de mês fechado
			if(dtIni.getMonth() != 11) {
				validarMesFechado(new Timestamp(dtIni.getTime()));
			}
			sqlCtaSemMovimento.setNamedParameter("CODEMPDEST", codEmpDestino);
			sqlCtaSemMovimento.setNamedParameter("REFERENCIA", dataInicio);
			// The previous month is derived from dtIni, which holds the current month on each
			// pass.
			sqlCtaSemMovimento.setNamedParameter("REFERENCIAANT", getInicioMesAnterior(dtIni));
			
			ResultSet rs = null;
			
			try {
				rs = sqlCtaSemMovimento.executeQuery();
				while (rs.next()) {
					// Every DTO is addressed to the destination company and stamped with the
					// current month.
					SaldoDTO saldoDto = new SaldoDTO(rs, codEmpDestino, new Timestamp(dtIni.getTime()));
					ctaSemMovimento.add(saldoDto);
				}
				// The month advances inside try only after the results were read. An exception
				// leaves the loop without advancing.
				dtIni.setMonth(dtIni.getMonth()+1);
				dataInicio = sdf.format(dtIni);
			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(sqlCtaSemMovimento);
			}
		}		
		
		return ctaSemMovimento;
	}
	
	/**
	 * Subtracts one day and then moves to day 1. From the 1st of a month this gives the 1st of the
	 * previous month. From the 15th it gives the 1st of the same month, because the 14th is still
	 * in that month.
	 */
	private String getInicioMesAnterior(java.util.Date dtIni) {
		java.util.Date inicioMesAnterior = new java.util.Date();
		inicioMesAnterior.setTime(dtIni.getTime() - 1000L * 60L * 60L * 24L); // um dia
		inicioMesAnterior.setDate(1); // 01/mes/ano
		return new SimpleDateFormat("dd/MM/yyyy").format(inicioMesAnterior);
	}
	
	/**
	 * Relies on the list being sorted, so this returns the smallest origin code. An empty list
	 * throws IndexOutOfBoundsException.
	 */
	private BigDecimal buscarInfoEmpOrigem(List<BigDecimal> codEmpresasOrigem) throws Exception {
		return codEmpresasOrigem.get(0);
	}

	/**
	 * Builds the label, a colon, and the codes joined by ", ", then removes the trailing
	 * separator. With an empty list, that removal deletes the ": " after the label instead.
	 */
	private String montarNomeEmpresa(List<BigDecimal> codEmpresasOrigem) {
		StringBuffer sb = new StringBuffer();
		String lblConsolidacao = I18nServerSideBundle.getString("lblNomeEmpConsolidacao", ConsolidacaoDeEmpresasHelper.class);
		sb.append(lblConsolidacao+": ");
		for (BigDecimal codEmpOrigem:codEmpresasOrigem) {
			sb.append(codEmpOrigem).append(", ");
		}
		sb.delete(sb.length() - 2, sb.length());
		
		// A result of 40 or more characters is cut to 37 characters plus "...", which is exactly
		// 40. A 45-character name becomes 40 characters, and a 39-character name stays as it is.
		if(sb.length()>=40) {
			sb = sb.delete(37,sb.length());
			sb.append("...");
		}
		return sb.toString();
	}
	
	/**
	 * Returns false at the first mismatch. The destination needs both period dates, and the year
	 * of its start must equal exercicio. Each origin needs only a start date, whose year must
	 * equal the destination's.
	 */
	public boolean validarExercicios() throws Exception {
		Intervalo intervaloEmpresaDestino = getExercicio(codEmpDestino);
		
		BigDecimal anoExercicio = new BigDecimal(exercicio);
		
		if(intervaloEmpresaDestino == null || intervaloEmpresaDestino.dtIni == null || intervaloEmpresaDestino.dtFim == null) {
			return false;
		} else {
			// getYear counts from 1900, so 1900 is added back to get the calendar year.
			BigDecimal anoEmpDestino = new BigDecimal(intervaloEmpresaDestino.dtIni.getYear()+1900);
			if( anoEmpDestino.compareTo(anoExercicio) != 0) {
				return false;
			}
			
			for(BigDecimal codEmp : codEmpresasOrigem) {
				Intervalo intervaloEmpresa = getExercicio(codEmp);
				
				if(intervaloEmpresa == null || intervaloEmpresa.dtIni == null) {
					return false;
				} else {
					BigDecimal anoEmp = new BigDecimal(intervaloEmpresa.dtIni.getYear()+1900);
					
					if(anoEmp.compareTo(anoEmpDestino) != 0) {
						return false;
					}
				}
			}	
		}
		return true;
	}
	
	/**
	 * Reads DTINICPERCTB and DTFIMPERCTB from the accounting row, and either may be null.
	 */
	private Intervalo getExercicio(BigDecimal codEmp) throws Exception {
		DynamicVO voEmpresa = (DynamicVO) dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", codEmp).getValueObject();
		Timestamp tsIni = (Timestamp) voEmpresa.getProperty("DTINICPERCTB");
		Timestamp tsFim = (Timestamp) voEmpresa.getProperty("DTFIMPERCTB");

		Intervalo intervalo = new Intervalo();
		intervalo.dtIni = tsIni;
		intervalo.dtFim = tsFim;
		
		return intervalo;
	}
	
	/**
	 * True only when the destination's CODEMPPLACTA equals the chart of accounts given in the
	 * parameters.
	 */
	public Boolean validarPlanoConta() throws Exception {
		DynamicVO voEmpresa = (DynamicVO) dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", codEmpDestino).getValueObject();
		BigDecimal planoCta = (BigDecimal) voEmpresa.getProperty("CODEMPPLACTA");
		
		return planoCta.compareTo(planoConta) == 0;
	}
	
	/**
	 * Copies the origins' batches into the destination for each origin and each month of the
	 * interval. The batch numbers in the destination come from the running count, which starts at
	 * 0 on every call.
	 */
	public void criarLotesEmpConsolidacao() throws Exception {
		if (codEmpresasOrigem != null && !codEmpresasOrigem.isEmpty()) {
			BigDecimal count = BigDecimal.ZERO;
			boolean isConsolidaPorProcedure = MGECoreParameter.getParameterAsBoolean("contab.consolidar.lote.por.procedure");
			// The call is prepared even when the entity path is used, and finally closes it either
			// way.
			CallableStatement stpConsolidaLotes = jdbc.getConnection().prepareCall("{ call SNK_CONSOLIDAR_LOTES_CONT(?,?,?,?,?) }");
			stpConsolidaLotes.setQueryTimeout(0);
			try {
				for (BigDecimal codEmp : codEmpresasOrigem) {
					// A new Timestamp is created for each origin because setMonth below changes it
					// in place.
					Timestamp dataBusca = new Timestamp(intervaloSelecionado.dtIni.getTime());
					while (dataBusca.compareTo(intervaloSelecionado.dtFim) <= 0) {
						if (isConsolidaPorProcedure) {
							stpConsolidaLotes.setBigDecimal(1, codEmp);
							stpConsolidaLotes.setBigDecimal(2, codEmpDestino);
							stpConsolidaLotes.setTimestamp(3, dataBusca);
							// The running count goes in and the procedure's output becomes the
							// next count, so numbering continues across origins and months.
							stpConsolidaLotes.setBigDecimal(4, count);
							stpConsolidaLotes.registerOutParameter(5, Types.INTEGER);
							stpConsolidaLotes.execute();
							count = BigDecimal.valueOf(stpConsolidaLotes.getInt(5));
						} else {
							Collection<DynamicVO> lotes = buscarLotes(codEmp, dataBusca);
							for (DynamicVO voLoteOrigem : lotes) {
								BigDecimal numLote = voLoteOrigem.asBigDecimal("NUMLOTE");
								// Each origin batch takes the next number in the destination. With
								// two batches from the first origin and one from the second in the
								// same month, the destination gets batches 1, 2 and 3.
								count = count.add(BigDecimal.ONE);
								lancarLote(voLoteOrigem, count);

								List<DynamicVO> listLancamentos = (List<DynamicVO>) buscarLancamentos(codEmp, numLote, dataBusca);
								efetuarLancamentos(listLancamentos, count);
							}
						}
						dataBusca.setMonth(dataBusca.getMonth() + 1);
					}
				}
			} finally {
				try {
					if (stpConsolidaLotes != null) {
						stpConsolidaLotes.close();
					}
				} catch (Exception ignored) {}
			}
		} else {
			throw new Exception("Erro ao buscar lotes das empresas selecionadas.");
		}
	}
	
	/**
	 * REFERENCIA must equal dtReferencia exactly, so the day and time of the stepped month must
	 * match the stored reference values.
	 */
	private Collection<DynamicVO> buscarLotes(BigDecimal codEmp, Timestamp dtReferencia) throws Exception {
		String sql = " this.CODEMP = ? AND this.REFERENCIA=?";	
		Object[] params = { codEmp, dtReferencia };
		FinderWrapper finderLotes = new FinderWrapper("MestreLote", sql, params);
		finderLotes.setMaxResults(-1);
		return dwfFacade.findByDynamicFinderAsVO(finderLotes);
	}
	
	/**
	 * Selects the entries of one origin batch in one month. They are later renumbered into the
	 * destination batch by efetuarLancamentos.
	 */
	private Collection<DynamicVO> buscarLancamentos(BigDecimal codEmp, BigDecimal numLote, Timestamp dataBusca) throws Exception {		
		String sql = " this.CODEMP = ? AND this.NUMLOTE = ? AND this.REFERENCIA=?";
		Object[] params = { codEmp, numLote, dataBusca};
		FinderWrapper finderLancamentos = new FinderWrapper("Lancamento", sql, params);
		finderLancamentos.setMaxResults(-1);
		return dwfFacade.findByDynamicFinderAsVO(finderLancamentos);
	}
	
	/**
	 * The new batch keeps the origin's reference month, movement date, total, status, last entry
	 * number and user, but its number is the running count and COMENTARIOS is fixed.
	 */
	private void lancarLote(DynamicVO voLoteOrigem, BigDecimal count) throws Exception {
		
		DynamicVO voLote = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MestreLote");
		voLote.setProperty("CODEMP", codEmpDestino);
		voLote.setProperty("REFERENCIA", voLoteOrigem.asTimestamp("REFERENCIA"));
		voLote.setProperty("NUMLOTE", count);
		voLote.setProperty("DTMOV", voLoteOrigem.asTimestamp("DTMOV"));
		voLote.setProperty("TOTLOTE", voLoteOrigem.asBigDecimal("TOTLOTE"));
		voLote.setProperty("COMENTARIOS", "Consolidacao Empresas");
		voLote.setProperty("SITUACAO", voLoteOrigem.asString("SITUACAO"));
		voLote.setProperty("ULTLANC", voLoteOrigem.asBigDecimal("ULTLANC"));
		voLote.setProperty("CODUSU", voLoteOrigem.asBigDecimal("CODUSU"));
		
		dwfFacade.createEntity("MestreLote", voLote);
	}
	
	/**
	 * Every entry is copied field by field into the destination under batch number count. NUMLANC
	 * and SEQUENCIA keep their origin values.
	 */
	private void efetuarLancamentos(List<DynamicVO> listLancamentos, BigDecimal count) throws Exception {
		for (DynamicVO voLancamentoToCopy : listLancamentos) {
			DynamicVO voLancamentoNew = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");
			voLancamentoNew.setProperty("CODEMP", codEmpDestino);
			voLancamentoNew.setProperty("NUMLOTE", count);
			voLancamentoNew.setProperty("VLRLANC", voLancamentoToCopy.asBigDecimal("VLRLANC"));
			voLancamentoNew.setProperty("NUMLANC", voLancamentoToCopy.asBigDecimal("NUMLANC"));
			voLancamentoNew.setProperty("NUMDOC", voLancamentoToCopy.asBigDecimal("NUMDOC"));
			voLancamentoNew.setProperty("REFERENCIA", voLancamentoToCopy.asTimestamp("REFERENCIA"));
			voLancamentoNew.setProperty("CODHISTCTB", voLancamentoToCopy.asBigDecimal("CODHISTCTB"));
			voLancamentoNew.setProperty("COMPLHIST", voLancamentoToCopy.asString("COMPLHIST"));
			voLancamentoNew.setProperty("LIBERADO", voLancamentoToCopy.asString("LIBERADO"));
			voLancamentoNew.setProperty("CODUSU", voLancamentoToCopy.asBigDecimal("CODUSU"));
			voLancamentoNew.setProperty("CODCENCUS", voLancamentoToCopy.asBigDecimal("CODCENCUS"));
			voLancamentoNew.setProperty("TIPLANC", voLancamentoToCopy.asString("TIPLANC"));
			voLancamentoNew.setProperty("CODCTACTB", voLancamentoToCopy.asBigDecimal("CODCTACTB"));
			// DTMOV is passed as a java.sql.Date built from the origin timestamp's milliseconds.
			voLancamentoNew.setProperty("DTMOV", new java.sql.Date(voLancamentoToCopy.asTimestamp("DTMOV").getTime()));
			voLancamentoNew.setProperty("VENCIMENTO", voLancamentoToCopy.asTimestamp("VENCIMENTO"));
			voLancamentoNew.setProperty("CODCONPAR", voLancamentoToCopy.asBigDecimal("CODCONPAR"));
			voLancamentoNew.setProperty("CODPROJ", voLancamentoToCopy.asBigDecimal("CODPROJ"));
			voLancamentoNew.setProperty("SEQUENCIA", voLancamentoToCopy.asBigDecimal("SEQUENCIA"));
			
			dwfFacade.createEntity("Lancamento", voLancamentoNew);
		}
	}
	
	/**
	 * Calls stp_excluir_tcblan_emp with the destination company and the interval bounds, and
	 * closes the statement the same way atualizarTCBSAL does.
	 */
	public void excluirLotes() throws Exception {
			CallableStatement cstmt = null;
			try {
				cstmt = jdbc.getConnection().prepareCall("{call stp_excluir_tcblan_emp(?,?,?)}");
				cstmt.setQueryTimeout(0);
				cstmt.setBigDecimal(1, codEmpDestino);
				cstmt.setTimestamp(2, intervaloSelecionado.dtIni);
				cstmt.setTimestamp(3, intervaloSelecionado.dtFim);
				cstmt.execute();
			} finally {
				try {
					if (cstmt != null) {
						cstmt.close();
					}
				} catch (Exception ignored) {
				}
			}
	}

	/**
	 * True when the destination exists in TSIEMP but has no TCBEMP accounting row. The same
	 * :CODEMP parameter fills both places.
	 */
	public boolean existeEmpSemPreferencia() throws Exception {
		ResultSet rs = null;
		NativeSql sqlExisteEmp = new NativeSql(jdbc);
		try {
			String sql = "SELECT 1 FROM TSIEMP T WHERE T.CODEMP= :CODEMP AND NOT (EXISTS (SELECT 1 FROM TCBEMP WHERE CODEMP=:CODEMP))" ;
			sqlExisteEmp.appendSql(sql);
			sqlExisteEmp.setNamedParameter("CODEMP", codEmpDestino);
			rs = sqlExisteEmp.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlExisteEmp);
		}
		return true;
	}
	
	/**
	 * simOuNao is compared with EMPCONSOLIDA as given. The rows this class writes use "S".
	 */
	public boolean existeEmpConsolidacao(String simOuNao) throws Exception {
		ResultSet rs = null;
		NativeSql sqlExisteEmp = new NativeSql(jdbc);
		try {
			String sql = "SELECT 1 FROM TCBEMP WHERE CODEMP = :CODEMP AND EMPCONSOLIDA = :EMPCONSOLIDA" ;
			sqlExisteEmp.appendSql(sql);
			sqlExisteEmp.setNamedParameter("CODEMP", codEmpDestino);
			sqlExisteEmp.setNamedParameter("EMPCONSOLIDA", simOuNao);
			rs = sqlExisteEmp.executeQuery();
			if (!rs.next()) {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlExisteEmp);
		}
		return true;
	}
	
	/**
	 * MIN returns a single row, and its value is null when no origin row exists or every
	 * DTABERTURA is null. Both cases end in the msgErrorSemDataAbertura exception.
	 */
	private Timestamp getMinDtAbertura(List<BigDecimal> codEmpresasOrigem) throws Exception {
		NativeSql sqlMinDtAbertura = new NativeSql(jdbc);
		String query = "SELECT MIN(DTABERTURA) AS MINDTABERTURA FROM TCBEMP WHERE ";
		sqlMinDtAbertura.appendSql(query).appendSql(SQLUtils.buildINClauseByValues("CODEMP", codEmpresasOrigem));
		ResultSet rs = null;
		Timestamp dtAbertura = null;
		
		try {
			rs = sqlMinDtAbertura.executeQuery();
			while (rs.next()) {
				dtAbertura = rs.getTimestamp("MINDTABERTURA");
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlMinDtAbertura);
		}

		if (dtAbertura == null) { 
			throw new Exception(I18nServerSideBundle.getString("msgErrorSemDataAbertura", ConsolidacaoDeEmpresasHelper.class));
		}
		
		return dtAbertura;
	}
	
	public Boolean isExisteEmpresa() {
		return existeEmpresa;
	}
	
	/**
	 * Replaces the destination code read from XML. Every query and write keyed on the destination
	 * uses this value.
	 */
	public void setCodEmpDestino(BigDecimal codEmpDestino) {
		this.codEmpDestino = codEmpDestino;
	}
}
