/*
 * Saves, deletes, duplicates and checks the lines of accounting entries held in TCBLAN. Each line
 * is keyed by company, reference date, batch number, entry number, line type and sequence, in that
 * order. Each public service opens a JapeSession, reads its parameters from the request XML and
 * works through the DWF entity facade. Any exception goes to throwsMGEModelExceptionRollingBack,
 * which marks the container transaction rollback-only. For that to work the container must have
 * called setSessionContext first. Writes into a batch whose SITUACAO is "F" are cancelled with a
 * client event. salvarPartidas totals the debits and credits of each document, then derives
 * counterpart accounts from those totals.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MestreLoteUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * EJB session bean. It keeps no per-client state beyond the container context, so one instance can
 * serve any caller.
 */
public class LancamentoPartidasSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext. Used only to mark the current transaction
	 * rollback-only when a service fails.
	 */
	protected SessionContext context;

	/**
	 * TIPLANC value for a debit line. It is part of the line's primary key, so a debit and a
	 * credit line can share the same entry number and sequence.
	 */
	private static final String DEBITO = "D";
	/**
	 * TIPLANC value for a credit line. In salvarPartidas any type other than DEBITO is counted on
	 * the credit side.
	 */
	private static final String CREDITO = "R";

	/**
	 * Returns MAX(NUMLANC)+1 within one company, reference date and batch. nullValue turns an
	 * empty batch into 0, so the first entry gets 1; existing entries 1, 2 and 5 yield 6. ZERO is
	 * returned only if the query produces no row.
	 */
	private BigDecimal proximoNumeroLancamento(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referencia, BigDecimal numLote) throws Exception {

		BigDecimal numeroLancamento = BigDecimal.ZERO;
		NativeSql sql = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT nullValue(MAX(NUMLANC),0) + 1 FROM TCBLAN WHERE CODEMP=:EMP AND REFERENCIA = :REF AND NUMLOTE=:LOTE");
			sql.setNamedParameter("EMP", codEmp);
			sql.setNamedParameter("REF", referencia);
			sql.setNamedParameter("LOTE", numLote);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				numeroLancamento = rset.getBigDecimal(1);
			}

		} finally {
			NativeSql.releaseResources(sql);
		}

		return numeroLancamento;
	}

	/**
	 * Returns MAX(SEQUENCIA)+1 within one entry, counting debit and credit lines together.
	 * Generated values start at 1, so they never land on sequence 0. salvarPartidaDobrada uses
	 * sequence 0, and salvarPartidas treats it as edit-only.
	 */
	private int proximoNumeroSequencia(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referencia, BigDecimal numLote, BigDecimal numLanc) throws Exception {
		int numeroSequencia = 0;
		NativeSql sql = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT nullValue(MAX(SEQUENCIA),0) + 1 FROM TCBLAN WHERE CODEMP=:EMP AND REFERENCIA=:REF AND NUMLOTE=:LOTE AND NUMLANC=:LANC");
			sql.setNamedParameter("EMP", codEmp);
			sql.setNamedParameter("REF", referencia);
			sql.setNamedParameter("LOTE", numLote);
			sql.setNamedParameter("LANC", numLanc);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				numeroSequencia = rset.getInt(1);
			}

		} finally {
			NativeSql.releaseResources(sql);
		}

		return numeroSequencia;
	}

	/**
	 * Applies a batch of line edits under the "records" element. All deleteRow children are
	 * removed first, then every row child is updated or inserted. Deleting first matters:
	 * validaAlteracaoTipoLancamento looks for a line in the same slot whatever its type, so a line
	 * can switch type only if the old one is deleted in the same request. Counterpart accounts are
	 * recomputed last.
	 */
	public void salvarPartidas(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		EntityFacade dwfFacade;
		EntityDAO dao;
		JdbcWrapper jdbc = null;
		NativeSql queValidaAlteracaoTipLanc = null;

		try {

			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			dao = dwfFacade.getDAOInstance("Lancamento");

			Element lancamentos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "records");

			// Shared by every row of the request. The first row's NUMLANC, or a freshly generated
			// number, is reused for all later rows, so one call writes to a single entry.
			BigDecimal numLcto = null;
			// Stamped as CODUSU only on lines this call inserts; updated lines get CODUSU only if
			// the row XML carries it.
			BigDecimal codUsu = ctx.getAutentication().getUserID();

			List<Element> elementosUpdateInsert = lancamentos.getChildren("row");
			List<Element> elementosDelete = lancamentos.getChildren("deleteRow");

			for (Element deletedLcto : elementosDelete) {

				Collection<Object> pkParams = new ArrayList<Object>();

				pkParams.add(XMLUtils.getContentChildAsBigDecimal(deletedLcto, "CODEMP"));
				pkParams.add(XMLUtils.getContentChildAsTimeStamp(deletedLcto, "REFERENCIA"));
				pkParams.add(XMLUtils.getContentChildAsBigDecimal(deletedLcto, "NUMLOTE"));
				pkParams.add(XMLUtils.getContentChildAsBigDecimal(deletedLcto, "NUMLANC"));
				pkParams.add(XMLUtils.getContentChildAsString(deletedLcto, "TIPLANC"));

				// A deleteRow without SEQUENCIA is skipped, because the key would be incomplete. A
				// key that matches no line raises FinderException, which is ignored, so deleting
				// an already missing line is not an error.
				BigDecimal seq = XMLUtils.getContentChildAsBigDecimal(deletedLcto, "SEQUENCIA");
				if (seq != null) {
					pkParams.add(seq);
					try {
						dwfFacade.removeEntity("Lancamento", pkParams.toArray());
					} catch (FinderException ignored) {
					}
				}

			}

			// One prepared query is reused for every inserted row. It matches on every key column
			// except TIPLANC, and it is released in the finally block.
			queValidaAlteracaoTipLanc = new NativeSql(jdbc);
			queValidaAlteracaoTipLanc.appendSql(
					"SELECT 1 FROM TCBLAN WHERE CODEMP = :CODEMP AND NUMLOTE = :NUMLOTE AND NUMLANC = :NUMLANC AND SEQUENCIA = :SEQUENCIA AND REFERENCIA = :REFERENCIA");
			queValidaAlteracaoTipLanc.setReuseStatements(true);

			// Keyed by batch number alone. A batch number is validated once per request, even if
			// later rows pair it with another company or reference date.
			Set<BigDecimal> numLotesValidados = new HashSet<BigDecimal>();

			// Groups, per NUMDOC, the number of debit and credit lines, their totals and the
			// account last seen on each side. atualizarContasContraPartida reads these after all
			// rows are saved.
			Map<BigDecimal, DadosContraPartida> mapDadosContraPartida = new HashMap<BigDecimal, DadosContraPartida>();

			for (Element lctoElem : elementosUpdateInsert) {

				// nro empresa
				BigDecimal emp = XMLUtils.getContentChildAsBigDecimal(lctoElem, "CODEMP");
				// data de referencia
				Timestamp referencia = new Timestamp(XMLUtils.getContentChildAsTimeStamp(lctoElem, "REFERENCIA").getTime());
				// nro do lote
				BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(lctoElem, "NUMLOTE");
				// tipo da partida (debito/credito)
				String tipLanc = XMLUtils.getContentChildAsString(lctoElem, "TIPLANC");
				// seqencia
				BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(lctoElem, "SEQUENCIA");
				// nro do plano de contas
				BigDecimal codCTACTB = XMLUtils.getContentChildAsBigDecimal(lctoElem, "CODCTACTB");

				BigDecimal codPrj = XMLUtils.getContentChildAsBigDecimal(lctoElem, "CODPROJ");
				BigDecimal codCenCus = XMLUtils.getContentChildAsBigDecimal(lctoElem, "CODCENCUS");

				BigDecimal numDoc = XMLUtils.getContentChildAsBigDecimal(lctoElem, "NUMDOC");
				BigDecimal valorLancamento = XMLUtils.getContentChildAsBigDecimal(lctoElem, "VLRLANC");

				// The batch entity is kept so ULTLANC can be written back when a line is inserted.
				PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("MestreLote", new Object[] { emp, referencia, numLote });

				DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();

				// Se ainda nao foi validado o lote
				if (!numLotesValidados.contains(numLote)) {
					MestreLoteUtils.validaNumLote(loteVO, jdbc);
					numLotesValidados.add(numLote);
				}

				// A closed batch cancels the whole request. Because the cancel exception also
				// passes through the rollback handler, deletions already done in this call are
				// undone too.
				if ("F".equals(loteVO.asString("SITUACAO"))) {
					Element event = new Element("event");
					event.setAttribute("NUMLOTE", numLote.toString());
					ctx.addClientEvent("br.com.meldaria.mgecontabilidade.lancamento.contabil.lote.fechado", event);
					throw new ServiceCanceledException();
				}

				// Se o numero do lancamento nao foi gerado ou esta vindo do
				// client, pega da linha
				if (numLcto == null) {
					numLcto = XMLUtils.getContentChildAsBigDecimal(lctoElem, "NUMLANC");
					if (numLcto == null) {
						numLcto = proximoNumeroLancamento(jdbc, emp, referencia, numLote);
					}
				}

				// se a sequencia nao vier da partida, gera a proxima sequencia
				if (sequencia == null) {
					sequencia = BigDecimal.valueOf(proximoNumeroSequencia(jdbc, emp, referencia, numLote, numLcto));
				}

				// Same key order as the deleteRow branch: company, reference, batch, entry, type,
				// sequence.
				Collection<Object> pkParams = new ArrayList<Object>();
				pkParams.add(emp);
				pkParams.add(referencia);
				pkParams.add(numLote);
				pkParams.add(numLcto);
				pkParams.add(tipLanc);
				pkParams.add(sequencia);

				PersistentLocalEntity entityLancamento = null;

				DynamicVO lancamentoVO = null;

				DynamicVO planoContaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanoConta", new Object[] { codCTACTB });
				DynamicVO empContabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] { emp });

				// Aceita lançamentos manuais
				String podeLancManual = planoContaVO.asString("PODELANCTOMANUAL");
				// Sequence 0 is exempt from the manual-entry block. A line with sequence 0 on an
				// account with PODELANCTOMANUAL "N" can be edited, while sequence 3 on that
				// account is rejected.
				if ("N".equalsIgnoreCase(podeLancManual) && !sequencia.equals(BigDecimal.ZERO)) {
					throw new Exception("A conta " + planoContaVO.asString("DESCRCTA") + " não aceita lançamentos manuais.");
				}

				// A project is demanded only when the company uses projects and the account marks
				// it mandatory. The cost centre check below follows the same two-flag rule.
				boolean utilizaProj = "S".equalsIgnoreCase(empContabVO.asString("UTILPROJ"));
				boolean projRequerido = "S".equalsIgnoreCase(planoContaVO.asString("PROJOBRIG"));
				if (utilizaProj && projRequerido && BigDecimalUtil.isEmpty(codPrj)) {
					throw new Exception("Para a conta '" + planoContaVO.asString("DESCRCTA") + "' o projeto é obrigatório.");
				}

				boolean utilizaCenCus = "S".equalsIgnoreCase(empContabVO.asString("UTILCENCUS"));
				boolean reqCenCus = "S".equalsIgnoreCase(planoContaVO.asString("CENCUSOBRIG"));
				if (utilizaCenCus && reqCenCus && BigDecimalUtil.isEmpty(codCenCus)) {
					throw new Exception("Para a conta '" + planoContaVO.asString("DESCRCTA") + "' o Centro de Resultados é obrigatório.");
				}

				try {

					// If the key exists, the line is updated in place from the row XML.
					// FinderException sends control to the insert branch.
					entityLancamento = dwfFacade.findEntityByPrimaryKey("Lancamento", pkParams.toArray());

					lancamentoVO = (DynamicVO) entityLancamento.getValueObject();

					ValueObjectManager.getSingleton().updateValueObject(lancamentoVO, lctoElem, dao);

					// limpa a contra partida; ela e recalculada depois
					// em atualizarContasContraPartida
					lancamentoVO.setProperty("CODCONPAR", null);

					// The counterpart was cleared just above, so a line that no longer qualifies
					// for one keeps it empty.
					entityLancamento.setValueObject(lancamentoVO);

				} catch (FinderException e) {
					// Sequence 0 can only arrive from the client, since generated sequences start
					// at 1. Inserting at 0 is refused and only editing such lines is allowed.
					if (sequencia.compareTo(BigDecimal.ZERO) == 0) {
						throw new Exception("Em lançamentos vindos da contabilização, não pode-se incluir novas partidas, "
								+ "apenas editá-las.");
					} else {
						// The lookup with this TIPLANC just failed, so any line found here has the
						// other type. For example, if debit sequence 3 exists and the row sends
						// credit sequence 3, the request is rejected.
						validaAlteracaoTipoLancamento(numLote, emp, numLcto, sequencia, referencia, queValidaAlteracaoTipLanc);

						insereLancamento(dwfFacade, lctoElem, dao, numLcto, sequencia, codUsu, jdbc);
						// ULTLANC is updated only when a line is inserted, not when one is edited.
						loteVO.setProperty("ULTLANC", numLcto);
						loteEntity.setValueObject(loteVO);
					}
				}

				// Only lines with a NUMDOC take part in the counterpart calculation. Such rows
				// need VLRLANC, since BigDecimal.add rejects null.
				if (numDoc != null) {

					DadosContraPartida dadosContraPartida = null;

					if (mapDadosContraPartida.containsKey(numDoc)) {
						dadosContraPartida = mapDadosContraPartida.get(numDoc);
						if (DEBITO.equals(tipLanc)) {
							// On repeated documents the account is overwritten by the latest line
							// of that side. That is only meaningful when the side has a single
							// line, which is what atualizarContasContraPartida checks.
							dadosContraPartida.codCtaCtbDeb = codCTACTB;
							dadosContraPartida.qtdPartidaDeb++;
							dadosContraPartida.valorDeb = dadosContraPartida.valorDeb.add(valorLancamento);
						} else {
							dadosContraPartida.codCtaCtbCred = codCTACTB;
							dadosContraPartida.qtdPartidaCred++;
							dadosContraPartida.valorCred = dadosContraPartida.valorCred.add(valorLancamento);
						}
					} else {
						dadosContraPartida = new DadosContraPartida();
						dadosContraPartida.codEmp = emp;
						dadosContraPartida.referencia = referencia;
						dadosContraPartida.numLote = numLote;
						dadosContraPartida.numLanc = numLcto;

						if (DEBITO.equals(tipLanc)) {
							dadosContraPartida.codCtaCtbDeb = codCTACTB;
							dadosContraPartida.qtdPartidaDeb++;
							dadosContraPartida.valorDeb = dadosContraPartida.valorDeb.add(valorLancamento);
						} else {
							dadosContraPartida.codCtaCtbCred = codCTACTB;
							dadosContraPartida.qtdPartidaCred++;
							dadosContraPartida.valorCred = dadosContraPartida.valorCred.add(valorLancamento);
						}

					}

					// Needed for a new document. For an existing one it re-stores the same object.
					mapDadosContraPartida.put(numDoc, dadosContraPartida);

				}

			} // for

			// Runs after the loop because it reads lines back from the database, so all inserts
			// and updates of this request must already be written.
			atualizarContasContraPartida(dwfFacade, mapDadosContraPartida);

		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			// Resources are released innermost first: the reused query, then the JDBC session,
			// then the Jape session.
			NativeSql.releaseResources(queValidaAlteracaoTipLanc);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}


	/**
	 * Rebinds all five parameters on the shared statement on every call, so no value from a
	 * previous row carries over.
	 */
	private void validaAlteracaoTipoLancamento(BigDecimal numLote, BigDecimal emp, BigDecimal numLcto, BigDecimal sequencia, Timestamp referencia,
			NativeSql queValidaAlteracaoTipLanc) throws Exception {
		queValidaAlteracaoTipLanc.setNamedParameter("NUMLOTE", numLote);
		queValidaAlteracaoTipLanc.setNamedParameter("CODEMP", emp);
		queValidaAlteracaoTipLanc.setNamedParameter("NUMLANC", numLcto);
		queValidaAlteracaoTipLanc.setNamedParameter("SEQUENCIA", sequencia);
		queValidaAlteracaoTipLanc.setNamedParameter("REFERENCIA", referencia);

		ResultSet rs = null;

		try {

			rs = queValidaAlteracaoTipLanc.executeQuery();

			if (rs.next()) {
				throw new Exception(
						"Não é possível alterar o tipo de lançamento de Credito para Débito ou vice-versa. Se necessário, exclua o lançamento do tipo contrário primeiro.");
			}
		} finally {
			// Only the result set is closed here; the statement belongs to salvarPartidas, which
			// releases it.
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Deletes every line, debit and credit, of one entry. The entry is named by four required
	 * attributes of "params". Unlike the other services it opens no JDBC session of its own.
	 */
	public void excluirLancamentos(ServiceContext ctx) throws MGEModelException {

		EntityFacade entityFacade = null;
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			entityFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codEmp");
			Date referencia = XMLUtils.getRequiredAttributeAsTimestamp(params, "referencia");
			BigDecimal numLote = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numLote");
			BigDecimal numLanc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "numLanc");

			String whereStr = "this.CODEMP = ? AND this.REFERENCIA = ? AND this.NUMLOTE = ? AND this.NUMLANC = ?";
			Object[] sqlParams = new Object[] { codEmp, referencia, numLote, numLanc };

			FinderWrapper finderLancamentos = new FinderWrapper("Lancamento", whereStr, sqlParams);
			finderLancamentos.setMaxResults(-1);

			Collection<DynamicVO> lancamentos = entityFacade.findByDynamicFinderAsVO(finderLancamentos);

			for (DynamicVO lancamentoVO : lancamentos) {

				Collection<Object> pkParams = new ArrayList<Object>();

				pkParams.add(codEmp);
				pkParams.add(referencia);
				pkParams.add(numLote);
				pkParams.add(numLanc);
				pkParams.add(lancamentoVO.asString("TIPLANC"));
				pkParams.add(lancamentoVO.asBigDecimal("SEQUENCIA"));

				// Checked on each line. On a closed batch the first iteration throws before any
				// removal, so nothing is deleted. An entry with no lines never reaches the check.
				DynamicVO loteVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("MestreLote", new Object[] { codEmp, referencia, numLote });

				if ("F".equals(loteVO.asString("SITUACAO"))) {
					Element event = new Element("event");
					event.setAttribute("NUMLOTE", numLote.toString());
					ctx.addClientEvent("br.com.meldaria.mgecontabilidade.lancamento.contabil.lote.fechado", event);
					throw new ServiceCanceledException();
				}

				try {
					// A line already removed between the find and the delete raises
					// FinderException, which is ignored.
					entityFacade.removeEntity("Lancamento", pkParams.toArray());
				} catch (FinderException ignored) {
				}

			}

		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Builds a new line from the facade's default values plus the row XML. NUMLANC and SEQUENCIA
	 * are set after the XML is applied, so the values resolved in salvarPartidas win over whatever
	 * the row carried. The new line is marked LIBERADO "S".
	 */
	private void insereLancamento(EntityFacade dwfFacade, Element lctoElem, EntityDAO dao, BigDecimal numLcto, BigDecimal sequencia, BigDecimal codUsu, JdbcWrapper jdbc)
			throws Exception {

		DynamicVO voLcto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");

		ValueObjectManager.getSingleton().updateValueObject(voLcto, lctoElem, dao);

		voLcto.setProperty("NUMLANC", numLcto);
		voLcto.setProperty("CODUSU", codUsu);
		voLcto.setProperty("LIBERADO", "S");
		voLcto.setProperty("SEQUENCIA", sequencia);

		dwfFacade.createEntity("Lancamento", voLcto);

	}

	/**
	 * Creates or rewrites a debit/credit pair in one entry. Both lines use sequence 0 and share
	 * the value, date, document and history complement. Each line's CODCONPAR is the other line's
	 * account. The type is the only key column that tells the two apart.
	 */
	public void salvarPartidaDobrada(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		EntityFacade dwfFacade;
		EntityDAO dao;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			dao = dwfFacade.getDAOInstance("Lancamento");

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
			// nro empresa
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			// data de referencia
			Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(params, "REFERENCIA");
			// nro do lote
			BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(params, "NUMLOTE");
			// data de movimento
			Timestamp dtMovimento = XMLUtils.getContentChildAsTimeStamp(params, "DTMOV");
			// numero do documento
			BigDecimal numDocumento = XMLUtils.getContentChildAsBigDecimal(params, "NUMDOC");
			// nro do lancamento
			BigDecimal numLcto = XMLUtils.getContentChildAsBigDecimal(params, "NUMLANC");
			// tipo da partida (debito/credito)
			String tipLanc = null;
			// seqencia
			BigDecimal sequencia = BigDecimal.ZERO;
			// valor de lancamento
			BigDecimal vlrLancamento = XMLUtils.getContentChildAsBigDecimal(params, "VLRLANCAMENTO");
			// fazem parte do lalur (partida A)
			String partLalurAPartDob = XMLUtils.getContentChildAsString(params, "PARTLALUR_APARTDOB");
			// complemento do historico
			String complHistPartDob = XMLUtils.getContentChildAsString(params, "COMPLHISTPARTDOB");
			// campo adicionais
			Element camposAdicionaisElem = XMLUtils.getChild(params, "camposAdicionais");

			BigDecimal codUsu = ctx.getAutentication().getUserID();

			// INICIO - DEB e CRED
			BigDecimal contaContabilDeb = XMLUtils.getContentChildAsBigDecimal(params, "CODCTACTBDEB");
			BigDecimal centroResultadoDeb = XMLUtils.getContentChildAsBigDecimal(params, "CODCENCUSDEB");
			BigDecimal projetoDeb = XMLUtils.getContentChildAsBigDecimal(params, "CODPROJDEB");
			BigDecimal historicoDeb = XMLUtils.getContentChildAsBigDecimal(params, "CODHISTCTBDEB");

			BigDecimal contaContabilCred = XMLUtils.getContentChildAsBigDecimal(params, "CODCTACTBCRED");
			BigDecimal centroResultadoCred = XMLUtils.getContentChildAsBigDecimal(params, "CODCENCUSCRED");
			BigDecimal projetoCred = XMLUtils.getContentChildAsBigDecimal(params, "CODPROJCRED");
			BigDecimal historicoCred = XMLUtils.getContentChildAsBigDecimal(params, "CODHISTCTBCRED");
			// FIM - DEB e CRED

			PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("MestreLote", new Object[] { codEmp, referencia, numLote });

			DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();

			// Only one batch is involved, so it is validated once, before the loop.
			MestreLoteUtils.validaNumLote(loteVO, jdbc);

			if ("F".equals(loteVO.asString("SITUACAO"))) {
				Element event = new Element("event");
				event.setAttribute("NUMLOTE", numLote.toString());
				ctx.addClientEvent("br.com.meldaria.mgecontabilidade.lancamento.contabil.lote.fechado", event);
				throw new ServiceCanceledException();
			}

			BigDecimal contaContabil = null;
			BigDecimal centroResultado = null;
			BigDecimal projeto = null;
			BigDecimal historico = null;
			BigDecimal contaContraPartida = null;

			// primeira volta grava a partida de debito, segunda a de credito
			for (int i = 0; i < 2; i++) {

				if (i == 0) {
					// validaLancamento blocks non-manual accounts without the sequence-0 exemption
					// that salvarPartidas grants.
					validaLancamento(dwfFacade, codEmp, contaContabilDeb, centroResultadoDeb, projetoDeb);
					contaContabil = contaContabilDeb;
					centroResultado = centroResultadoDeb;
					projeto = projetoDeb;
					historico = historicoDeb;
					contaContraPartida = contaContabilCred;
					tipLanc = DEBITO;
				} else {
					validaLancamento(dwfFacade, codEmp, contaContabilCred, centroResultadoCred, projetoCred);
					contaContabil = contaContabilCred;
					centroResultado = centroResultadoCred;
					projeto = projetoCred;
					historico = historicoCred;
					contaContraPartida = contaContabilDeb;
					tipLanc = CREDITO;
				}

				// Generated on the debit pass only. The credit pass reuses it, so both lines share
				// one entry number.
				if (numLcto == null) {
					numLcto = proximoNumeroLancamento(jdbc, codEmp, referencia, numLote);
				}

				Collection<Object> pkParams = new ArrayList<Object>();
				pkParams.add(codEmp);
				pkParams.add(referencia);
				pkParams.add(numLote);
				pkParams.add(numLcto);
				pkParams.add(tipLanc);
				pkParams.add(sequencia);

				PersistentLocalEntity lancamentoEntity = null;
				DynamicVO lancamentoVO = null;

				try {

					lancamentoEntity = dwfFacade.findEntityByPrimaryKey("Lancamento", pkParams.toArray());
					lancamentoVO = (DynamicVO) lancamentoEntity.getValueObject();

					lancamentoVO.setProperty("CODCTACTB", contaContabil);
					lancamentoVO.setProperty("CODCONPAR", contaContraPartida);
					lancamentoVO.setProperty("CODCENCUS", centroResultado);
					lancamentoVO.setProperty("DTMOV", dtMovimento);
					lancamentoVO.setProperty("VLRLANC", vlrLancamento);
					lancamentoVO.setProperty("CODHISTCTB", historico);
					lancamentoVO.setProperty("COMPLHIST", complHistPartDob);
					lancamentoVO.setProperty("NUMDOC", numDocumento);
					lancamentoVO.setProperty("LIBERADO", "S");
					lancamentoVO.setProperty("CODUSU", codUsu);
					lancamentoVO.setProperty("CODPROJ", projeto);
					// An empty flag is stored as "N"; any other value is stored as sent.
					lancamentoVO.setProperty("PARTLALUR_A", StringUtils.isEmpty(partLalurAPartDob) ? "N" : partLalurAPartDob);

					if (camposAdicionaisElem != null) {
						ValueObjectManager.getSingleton().updateValueObject(lancamentoVO, camposAdicionaisElem, dao);
					}

					lancamentoEntity.setValueObject(lancamentoVO);

				} catch (FinderException e) {

					// No line exists yet with this key, so the full key and every field are set on
					// a default instance before creating it.
					lancamentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Lancamento");

					lancamentoVO.setProperty("CODEMP", codEmp);
					lancamentoVO.setProperty("REFERENCIA", referencia);
					lancamentoVO.setProperty("NUMLOTE", numLote);
					lancamentoVO.setProperty("NUMLANC", numLcto);
					lancamentoVO.setProperty("TIPLANC", tipLanc);
					lancamentoVO.setProperty("SEQUENCIA", sequencia);
					lancamentoVO.setProperty("CODCTACTB", contaContabil);
					lancamentoVO.setProperty("CODCONPAR", contaContraPartida);
					lancamentoVO.setProperty("CODCENCUS", centroResultado);
					lancamentoVO.setProperty("DTMOV", dtMovimento);
					lancamentoVO.setProperty("VLRLANC", vlrLancamento);
					lancamentoVO.setProperty("CODHISTCTB", historico);
					lancamentoVO.setProperty("COMPLHIST", complHistPartDob);
					lancamentoVO.setProperty("NUMDOC", numDocumento);
					lancamentoVO.setProperty("LIBERADO", "S");
					lancamentoVO.setProperty("CODUSU", codUsu);
					lancamentoVO.setProperty("CODPROJ", projeto);
					lancamentoVO.setProperty("PARTLALUR_A", StringUtils.isEmpty(partLalurAPartDob) ? "N" : partLalurAPartDob);

					if (camposAdicionaisElem != null) {
						ValueObjectManager.getSingleton().updateValueObject(lancamentoVO, camposAdicionaisElem, dao);
					}

					dwfFacade.createEntity("Lancamento", lancamentoVO);
				}

			}
			// Written whether the lines were created or updated.
			loteVO.setProperty("ULTLANC", numLcto);
			loteEntity.setValueObject(loteVO);
		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Copies all lines of one entry into a target reference date and batch of the same company,
	 * under a new entry number. DTMOV and NUMDOC are replaced; NUMDOC may be empty. Only the
	 * target batch is validated and checked for closure. When lines were copied, the response body
	 * gets a Resultado element with the new key.
	 */
	public void duplicarLancamento(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;

		EntityFacade dwfFacade;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");
			// Empresa
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			// Data de referencia
			Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(params, "REFERENCIA");
			// Nro do lote
			BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(params, "NUMLOTE");
			// Nro de lançamento
			BigDecimal numLcto = XMLUtils.getContentChildAsBigDecimal(params, "NUMLANC");
			// Data de referencia destino
			Timestamp newReferencia = XMLUtils.getContentChildAsTimeStamp(params, "NEWREFERENCIA");
			// Nro de lote destino
			BigDecimal newNumLote = XMLUtils.getContentChildAsBigDecimal(params, "NEWNUMLOTE");
			// Nro de lancamento destino
			BigDecimal newNumLcto = null;
			// Data de movimento do lançamento
			Timestamp newDataMovimento = XMLUtils.getContentChildAsTimeStamp(params, "NEWDTMOV");
			// Nro do documento
			BigDecimal newNumDocumento = XMLUtils.getContentChildAsBigDecimal(params, "NEWNUMDOC");

			Element resultado = null;

			PersistentLocalEntity loteEntity = dwfFacade.findEntityByPrimaryKey("MestreLote", new Object[] { codEmp, newReferencia, newNumLote });

			DynamicVO loteVO = (DynamicVO) loteEntity.getValueObject();

			MestreLoteUtils.validaNumLote(loteVO, jdbc);

			if ("F".equals(loteVO.asString("SITUACAO"))) {
				Element event = new Element("event");
				event.setAttribute("NUMLOTE", newNumLote.toString());
				ctx.addClientEvent("br.com.meldaria.mgecontabilidade.lancamento.contabil.lote.fechado", event);
				throw new ServiceCanceledException();
			}

			// Busca todas partidas do lancamento a ser duplicado
			FinderWrapper finder = new FinderWrapper("Lancamento", "this.CODEMP = ? AND this.REFERENCIA = ? AND this.NUMLOTE = ? AND this.NUMLANC = ?");
			finder.setFinderArguments(new Object[] { codEmp, referencia, numLote, numLcto });
			// The copies are created in source sequence order. Each clone keeps its TIPLANC and
			// SEQUENCIA, so the new entry mirrors the old one's numbering.
			finder.setOrderBy("this.SEQUENCIA");

			Collection<DynamicVO> lancamentosVO = dwfFacade.findByDynamicFinderAsVO(finder);

			if (!lancamentosVO.isEmpty()) {
				// Ira duplicar todas as partidas do lancamento original
				for (DynamicVO lancamentoVO : lancamentosVO) {

					if (newNumLcto == null) {
						// Generated once, on the first copied line. Every other copy joins the
						// same new entry.
						newNumLcto = proximoNumeroLancamento(jdbc, codEmp, newReferencia, newNumLote);
					}

					// Faz uma copia da partida por um clone
					DynamicVO newLancamentoVO = lancamentoVO.buildClone();
					newLancamentoVO.setProperty("REFERENCIA", newReferencia);
					newLancamentoVO.setProperty("NUMLOTE", newNumLote);
					newLancamentoVO.setProperty("NUMLANC", newNumLcto);
					// Seta nova data de movimento
					newLancamentoVO.setProperty("DTMOV", newDataMovimento);
					// Nro de documento, pode ser deixado vazio
					newLancamentoVO.setProperty("NUMDOC", newNumDocumento);

					dwfFacade.createEntity("Lancamento", newLancamentoVO);

					// Corpo de resposta com os dados do lancamento criado
					if (resultado == null) {
						resultado = new Element("Resultado");
						XMLUtils.addAttributeElement(resultado, "CODEMP", codEmp);
						// The reference date is sent back formatted as day/month/year, while the
						// other key values go out unformatted.
						XMLUtils.addAttributeElement(resultado, "REFERENCIA", TimeUtils.formataDDMMYYYY(newReferencia));
						XMLUtils.addAttributeElement(resultado, "NUMLOTE", newNumLote);
						XMLUtils.addAttributeElement(resultado, "NUMLANC", newNumLcto);
					}
				}

				// Reached only when the source had lines, so an empty source leaves the batch and
				// the response untouched.
				loteVO.setProperty("ULTLANC", newNumLcto);
				loteEntity.setValueObject(loteVO);
			}

			if (resultado != null) {
				ctx.getBodyElement().addContent(resultado);
			}

		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Applies the account and company rules to one side of a double entry. The manual-entry block
	 * here has no sequence exemption.
	 */
	private void validaLancamento(EntityFacade dwfFacade, BigDecimal codEmp, BigDecimal contaContabil, BigDecimal centroResultado, BigDecimal projeto) throws Exception {
		DynamicVO planoContaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanoConta", new Object[] { contaContabil });
		DynamicVO empContabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] { codEmp });

		// Aceita lançamentos manuais
		String podeLancManual = planoContaVO.asString("PODELANCTOMANUAL");
		if ("N".equalsIgnoreCase(podeLancManual)) {
			throw new Exception("A conta " + planoContaVO.asString("DESCRCTA") + " não aceita lançamentos manuais.");
		}

		boolean utilizaProj = "S".equalsIgnoreCase(empContabVO.asString("UTILPROJ"));
		boolean projRequerido = "S".equalsIgnoreCase(planoContaVO.asString("PROJOBRIG"));
		if (utilizaProj && projRequerido && BigDecimalUtil.isEmpty(projeto)) {
			throw new Exception("Para a conta '" + planoContaVO.asString("DESCRCTA") + "' o projeto é obrigatório.");
		}

		boolean utilizaCenCus = "S".equalsIgnoreCase(empContabVO.asString("UTILCENCUS"));
		boolean reqCenCus = "S".equalsIgnoreCase(planoContaVO.asString("CENCUSOBRIG"));
		if (utilizaCenCus && reqCenCus && BigDecimalUtil.isEmpty(centroResultado)) {
			throw new Exception("Para a conta '" + planoContaVO.asString("DESCRCTA") + "' o Centro de Resultados é obrigatório.");
		}
	}

	/**
	 * Sets counterparts only when one side of a document has exactly one line and the two totals
	 * match. Example: NUMDOC 10 has one debit of 300 on account 1100 and credits of 100 and 200.
	 * The debit count is 1 and 300 equals 300, so both credit lines get CODCONPAR 1100. The credit
	 * count is 2, so the debit line gets none. With one line per side and equal values, each line
	 * receives the other's account. Unequal totals leave every line unchanged.
	 */
	private void atualizarContasContraPartida(EntityFacade dwfFacade, Map<BigDecimal, DadosContraPartida> mapDadosContraPartida) throws Exception {

		for (Map.Entry<BigDecimal, DadosContraPartida> entry : mapDadosContraPartida.entrySet()) {

			BigDecimal numDoc = entry.getKey();
			DadosContraPartida dadosContraPartida = entry.getValue();

			// havendo uma unica partida de um lado e valores iguais, ela vira a contra partida do lado oposto
			if (dadosContraPartida.qtdPartidaDeb == 1 && dadosContraPartida.qtdPartidaCred > 0 && dadosContraPartida.valorDeb.compareTo(dadosContraPartida.valorCred) == 0) {
				atualizarContasPorTipo(dwfFacade, dadosContraPartida, CREDITO, dadosContraPartida.codCtaCtbDeb, numDoc);
			}

			if (dadosContraPartida.qtdPartidaCred == 1 && dadosContraPartida.qtdPartidaDeb > 0 && dadosContraPartida.valorCred.compareTo(dadosContraPartida.valorDeb) == 0) {
				atualizarContasPorTipo(dwfFacade, dadosContraPartida, DEBITO, dadosContraPartida.codCtaCtbCred, numDoc);
			}

		}

	}

	/**
	 * Finds, in the database, every line of the entry with the given type and NUMDOC and sets its
	 * CODCONPAR. That includes lines of the document that were not part of the current request.
	 */
	private void atualizarContasPorTipo(EntityFacade dwfFacade, DadosContraPartida dadosContraPartida, String tipLancamento, BigDecimal contaContraPartida, BigDecimal numDoc)
			throws Exception {

		FinderWrapper finder = new FinderWrapper("Lancamento",
				"this.CODEMP = ? AND this.REFERENCIA = ? AND this.NUMLOTE = ? AND this.NUMLANC = ? AND this.TIPLANC = ? AND this.NUMDOC = ?");

		finder.setFinderArguments(
				new Object[] { dadosContraPartida.codEmp, dadosContraPartida.referencia, dadosContraPartida.numLote, dadosContraPartida.numLanc, tipLancamento, numDoc });

		Collection<PersistentLocalEntity> lancamentosEntity = dwfFacade.findByDynamicFinder(finder);

		if (!lancamentosEntity.isEmpty()) {

			for (PersistentLocalEntity lancamentoEntity : lancamentosEntity) {
				DynamicVO lancamentoVO = (DynamicVO) lancamentoEntity.getValueObject();
				lancamentoVO.setProperty("CODCONPAR", contaContraPartida);
				lancamentoEntity.setValueObject(lancamentoVO);
			}

		}

	}

	/**
	 * Per-document accumulator used only inside salvarPartidas. The key fields are copied from the
	 * first line seen for the document.
	 */
	private class DadosContraPartida {
		public BigDecimal codEmp;
		public Timestamp referencia;
		public BigDecimal numLote;
		public BigDecimal numLanc;
		public BigDecimal codCtaCtbDeb;
		public BigDecimal codCtaCtbCred;
		/**
		 * Both totals start at zero, so the first line's value can be added without a null check.
		 */
		public BigDecimal valorDeb = BigDecimal.ZERO;
		public BigDecimal valorCred = BigDecimal.ZERO;
		public int qtdPartidaDeb;
		public int qtdPartidaCred;
	}

	/**
	 * Reports whether the given sequence of an entry is a double entry. The finder ignores
	 * TIPLANC, so ehPartidaDobrada becomes true only when exactly two lines share that sequence.
	 * One line, or none, yields false. The boolean is written as a content element of the response
	 * body.
	 */
	public void validarLancamentoSequenciaZero(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(params, "REFERENCIA");
			BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(params, "NUMLOTE");
			BigDecimal numLcto = XMLUtils.getContentChildAsBigDecimal(params, "NUMLANC");
			BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(params, "SEQUENCIA");
			boolean ehPartidaDobrada = false;

			FinderWrapper finder = new FinderWrapper("Lancamento",
					"this.CODEMP = ? AND this.REFERENCIA = ? AND this.NUMLOTE = ? AND this.NUMLANC = ? AND this.SEQUENCIA = ?");

			finder.setFinderArguments(new Object[] { codEmp, referencia, numLote, numLcto, sequencia });

			Collection lancamentosCol = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

			if (!lancamentosCol.isEmpty() && lancamentosCol.size() == 2) {
				ehPartidaDobrada = true;
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "ehPartidaDobrada", ehPartidaDobrada);

		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Marks the container transaction rollback-only, so every write made during the failing
	 * service call is undone. It then hands the cause to MGEModelException.throwMe to be raised to
	 * the caller.
	 */
	private void throwsMGEModelExceptionRollingBack(Throwable t) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(t);
	}

	/**
	 * Called by the container before any business method. The rollback handler depends on this
	 * context being present.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Lifecycle callbacks need no work: each service opens and closes its own sessions within the
	 * call.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
