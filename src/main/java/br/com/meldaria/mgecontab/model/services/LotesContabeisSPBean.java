/*
 * Runs service operations on accounting batches (MestreLote, table TCBLOT) and their entries
 * (Lancamento, table TCBLAN): closing or reopening batches, deleting a batch's entries, copying a
 * batch to another company and reference, closing an accounting month, and resolving a bank
 * movement key. Each public service method reads its input from the request's params element,
 * opens a JapeSession and a JdbcWrapper, works through the DWF entity facade and plain JDBC, adds
 * a result element to the response body, and closes both handles in finally. Confirmations are
 * requested from the client by adding a client event and throwing ServiceCanceledException.
 * Private helpers receive the caller's facade and JDBC wrapper rather than opening their own.
 * TotAlteracoes carries the counters of one alterarSituacao call through alteraSituacaoLote and
 * into the reply.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MestreLoteUtils;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless Bean: LotesContabeisSPBean<br>
 * Classe responsavel por Operacoes Contabeis que Envolvam LOTES. Ex: Alterar Situacao, Excluir Todos os Lancamentos do Lote, Etc<br>
 */
public class LotesContabeisSPBean implements SessionBean  {
	/**
	 * Set by setSessionContext and passed to SPBeanUtils.throwExceptionRollingBack in the catch
	 * blocks of four service methods; resolvePKMovBancario does not use it.
	 */
	private SessionContext context;
	/**
	 * Situation codes compared both with the request's situacao and with the batch's SITUACAO
	 * column: F closes a batch, A reopens it, and T makes alterarSituacao close every batch of one
	 * company and reference.
	 */
	final String FECHAR_LOTE = "F";
	final String ABRIR_LOTE = "A";
	final String FECHAR_TODOS = "T";

	/**
	 * Formats the reference of each processed batch in the excluirLancamentosLote reply; it is an
	 * instance field, so every call on this bean instance uses the same formatter.
	 */
	final SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Closes or reopens the batches listed in params/lotes, or, with situacao T, closes every
	 * batch of the given codEmp and referencia, then replies with a retorno element of
	 * TotAlteracoes counters. Each listed batch is loaded by its key and handed to
	 * alteraSituacaoLote. When a single batch is being closed and its TOTLOTE differs from
	 * VLRCREDITO without confirmation, a client event with the batch totals is raised and the call
	 * ends without a retorno, so the client can resend with confirmadaCorrecao set to true.
	 */
	public void alterarSituacao(ServiceContext ctx) throws MGEModelException {
		TotAlteracoes totAlteracoes = new TotAlteracoes();
		// Never changed in this method, so the reply always carries S in exibeMsgRetorno.
		String exibeMsgRetorno = "S";

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            
            String situacao = XMLUtils.getContentChildAsString(parametros, "situacao");
			
			hnd = JapeSession.open();
			// Only the wrapper is fetched here; its session is opened later inside
			// alteraSituacaoLote, and only on the close path that counts TCBLAN rows.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			if (!FECHAR_TODOS.equals(situacao)) {
                Element lotes = XMLUtils.getRequiredChild(parametros, "lotes");
				
				// With two or more batches, a TOTLOTE/VLRCREDITO mismatch is only counted and the
				// batch stays as it was. With exactly one batch, the correction or the
				// confirmation event applies.
				boolean multiplosRegistros = lotes.getChildren().size() > 1;
				
				for (Iterator iterator = lotes.getChildren().iterator(); iterator.hasNext(); ) {
                    final Element lote = (Element) iterator.next();
					
					BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(lote, "codEmp");
					BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(lote, "numLote");
					Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(lote, "referencia");
					
					// The checks run in this order, so an entry lacking both company and batch
					// number is counted only in qtdLotesSemEmpresa, and a zero value is treated
					// the same as a missing one.
					if (codEmp == null || BigDecimal.ZERO.compareTo(codEmp) == 0) {
						totAlteracoes.qtdLotesSemEmpresa++;
						break;
					} else if (numLote == null || BigDecimal.ZERO.compareTo(numLote) == 0) {
						totAlteracoes.qtdLotesNumZerado++;
						break;
					} else if (referencia == null) {
						totAlteracoes.qtdLotesSemReferencia++;
						break;
					}

					// Read from an attribute of params, not of the batch element, so one flag
					// applies to every batch in the request.
					boolean confirmadaCorrecao = "true".equals(XMLUtils.getAttributeAsString(parametros, "confirmadaCorrecao"));

					// MestreLote's key is passed in the order company, reference, batch number.
					PersistentLocalEntity persistentLote = dwfEntityFacade.findEntityByPrimaryKey("MestreLote", new Object[]{codEmp, referencia, numLote});

					DynamicVO loteVO = (DynamicVO) persistentLote.getValueObject();

					alteraSituacaoLote(hnd, jdbc, dwfEntityFacade, situacao, persistentLote, multiplosRegistros, confirmadaCorrecao, totAlteracoes);


					// Only reachable with a single batch, so a positive counter means this batch
					// was left open because its totals differ and the correction was not
					// confirmed.
					if (totAlteracoes.qtdLotesVlrTotLoteDiferenteVlrCredito > 0 && !multiplosRegistros) {
						Element xmlResponse = new Element("response");
						xmlResponse.setAttribute("numLote", loteVO.asBigDecimalOrZero("NUMLOTE").toString());
						xmlResponse.setAttribute("codEmp", loteVO.asBigDecimalOrZero("CODEMP").toString());
						// The event formats the reference with the default locale's date format,
						// unlike the dd/MM/yyyy used in the excluirLancamentosLote reply.
						xmlResponse.setAttribute("referencia", DateFormat.getDateInstance().format(loteVO.asTimestamp("REFERENCIA")));
						xmlResponse.setAttribute("totLote", loteVO.asBigDecimalOrZero("TOTLOTE").toString());
						xmlResponse.setAttribute("totLanc", loteVO.getProperty("VLRCREDITO").toString());
						xmlResponse.setAttribute("vlrDiferenca", loteVO.asBigDecimalOrZero("VLRDIFERENCA").toString());

						ctx.addClientEvent("br.com.meldaria.modelcore.contabilidade.validacao.total.lote", xmlResponse);

						// Caught below and ignored, so the response carries only the client event,
						// and the handles are still closed in finally.
						throw new ServiceCanceledException();
					}
				}
			} else {
				// No lotes element is read in this branch. Every batch found is closed with
				// multiplosRegistros and confirmadaCorrecao both true, so mismatched totals are
				// counted and never corrected.
				BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
				Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(parametros, "referencia");
				
				// Company and reference are passed to the finder as parameters.
				Collection<PersistentLocalEntity> lotes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MestreLote", "this.CODEMP = ? AND this.REFERENCIA = ?", new Object[]{codEmp, referencia}));
				
				for (PersistentLocalEntity persistentLote : lotes) {
					alteraSituacaoLote(hnd, jdbc,dwfEntityFacade,"F",persistentLote,true,true,totAlteracoes);
				}
			}

            // Every counter is written, including zero ones, each in its own child element so the
            // client can read them by name.
            final Element retorno = new Element("retorno");
			XMLUtils.addContentElement(retorno, "qtdLotesFechados", String.valueOf(totAlteracoes.qtdLotesFechados));
			XMLUtils.addContentElement(retorno, "qtdLotesAbertos", String.valueOf(totAlteracoes.qtdLotesAbertos));
			XMLUtils.addContentElement(retorno, "qtdLotesSemEmpresa", String.valueOf(totAlteracoes.qtdLotesSemEmpresa));
			XMLUtils.addContentElement(retorno, "qtdLotesNumZerado", String.valueOf(totAlteracoes.qtdLotesNumZerado));
			XMLUtils.addContentElement(retorno, "qtdLotesSemReferencia", String.valueOf(totAlteracoes.qtdLotesSemReferencia));
			XMLUtils.addContentElement(retorno, "qtdLotesSituacaoInvalida", String.valueOf(totAlteracoes.qtdLotesSituacaoInvalida));
			XMLUtils.addContentElement(retorno, "qtdLotesComDiferenca", String.valueOf(totAlteracoes.qtdLotesComDiferenca));
			XMLUtils.addContentElement(retorno, "qtdLotesVlrTotLoteDiferenteVlrCredito", String.valueOf(totAlteracoes.qtdLotesVlrTotLoteDiferenteVlrCredito));
			
			XMLUtils.addContentElement(retorno, "exibeMsgRetorno", exibeMsgRetorno);
			
			ctx.getBodyElement().addContent(retorno);
		} catch (ServiceCanceledException e) {

		} catch (Exception e) {
			// ServiceCanceledException is caught first, so the cancellation from the confirmation
			// event never reaches this handler.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies one situation change to one batch and records the outcome in totAlteracoes. Closing
	 * (F) a batch that is not already F first runs ZeramentoDeContasHelper.validarSeTemCRSemPoder
	 * and counts its TCBLAN rows, then closes the batch only when VLRDIFERENCA is zero. Reopening
	 * (A) a batch that is not already A just sets SITUACAO. Any other situation, or a batch
	 * already in the target state, changes nothing and counts nothing.
	 */
	private void alteraSituacaoLote(JapeSession.SessionHandle hnd, JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String situacao, PersistentLocalEntity persistentLote, boolean multiplosRegistros, boolean confirmadaCorrecao, TotAlteracoes totAlteracoes) throws Exception {
		DynamicVO loteVO = (DynamicVO) persistentLote.getValueObject();
		
		BigDecimal codEmp = loteVO.asBigDecimalOrZero("CODEMP");
		Timestamp referencia = loteVO.asTimestamp("REFERENCIA");
		BigDecimal nroLote = loteVO.asBigDecimal("NUMLOTE");
		
		if (FECHAR_LOTE.equals(situacao) && !FECHAR_LOTE.equals(loteVO.asString("SITUACAO"))) {
			ZeramentoDeContasHelper.validarSeTemCRSemPoder(codEmp, referencia, nroLote);
			// Opened here because alterarSituacao obtains the wrapper without opening it.
			jdbc.openSession();
			// QTDLANC is the number of TCBLAN rows and ULTLANC the highest NUMLANC. Lançamento 1
			// with a debit and a credit row and lançamento 2 with one row give 3 and 2.
			PreparedStatement ps = jdbc.getPreparedStatement("SELECT COUNT(1) AS CONT, nullValue(MAX(NUMLANC), 0) AS MAX FROM TCBLAN WHERE CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?");
			
			ps.setBigDecimal(1, codEmp);
			ps.setTimestamp(2, referencia);
			ps.setBigDecimal(3, nroLote);

			// Zero is kept as the fallback when the aggregate returns no row.
			BigDecimal totLanc = BigDecimal.ZERO;
			BigDecimal ultLanc = BigDecimal.ZERO;

			ResultSet rs = null;
			try
				{
				rs = ps.executeQuery();

				if (rs.next())
					{
					totLanc = rs.getBigDecimal("CONT");
					ultLanc = rs.getBigDecimal("MAX");
					}
				}
			finally
				{
				JdbcUtils.closeResultSet(rs);
				}

			// VLRDIFERENCA must be zero to close; any other value only increments
			// qtdLotesComDiferenca. Example: TOTLOTE 100, VLRCREDITO 100 and VLRDIFERENCA 0 close
			// the batch directly, while TOTLOTE 100, VLRCREDITO 90 and VLRDIFERENCA 0 go to the
			// mismatch branch below.
			if(loteVO.asBigDecimalOrZero("VLRDIFERENCA").compareTo(BigDecimal.ZERO) == 0) {
				boolean temDiferencaEntreTotLoteVlrCredito = loteVO.asBigDecimalOrZero("TOTLOTE").compareTo(loteVO.asBigDecimalOrZero("VLRCREDITO")) != 0;

				if(temDiferencaEntreTotLoteVlrCredito) {
					// A mismatch has three outcomes. In a multi-batch request it is only counted.
					// With one batch and confirmation, TOTLOTE is overwritten with VLRCREDITO and
					// the batch closes. With one batch and no confirmation it is counted, which
					// makes alterarSituacao raise the confirmation event.
					if(multiplosRegistros) {
						totAlteracoes.qtdLotesVlrTotLoteDiferenteVlrCredito++;
					} else if (confirmadaCorrecao) {

						loteVO.setProperty("TOTLOTE", loteVO.getProperty("VLRCREDITO"));
						loteVO.setProperty("SITUACAO", situacao);
						loteVO.setProperty("QTDLANC", totLanc);
						loteVO.setProperty("ULTLANC", ultLanc);

						// The corrected TOTLOTE, the new SITUACAO and the entry counts are written
						// together in a single setValueObject call.
						persistentLote.setValueObject(loteVO);
						totAlteracoes.qtdLotesFechados++;

					} else {
						totAlteracoes.qtdLotesVlrTotLoteDiferenteVlrCredito++;
					}
				} else {
					loteVO.setProperty("SITUACAO", situacao);
					loteVO.setProperty("QTDLANC", totLanc);
					loteVO.setProperty("ULTLANC", ultLanc);

					persistentLote.setValueObject(loteVO);
					totAlteracoes.qtdLotesFechados++;
				}

			} else {
				totAlteracoes.qtdLotesComDiferenca++;
			}
		} else if (ABRIR_LOTE.equals(situacao) && !ABRIR_LOTE.equals(loteVO.asString("SITUACAO"))) {
			loteVO.setProperty("SITUACAO", situacao);
			persistentLote.setValueObject(loteVO);
			totAlteracoes.qtdLotesAbertos++;
		}
	}

	/**
	 * Deletes all entries of each batch listed in params/lotes, then replies with the key of every
	 * processed batch plus qtdExcluidos and qtdNaoExcluidos. For each batch it loads the
	 * MestreLote VO, lets MestreLoteUtils.validaEdicaoLote check it, adjusts the linked financial
	 * record through ajustaFinanceiroPDD, and removes the entries, either by a stored procedure or
	 * through the entity layer depending on the database dialect.
	 */
	public void excluirLancamentosLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		int qtdExcluidos = 0;
		int qtdPedidos = 0;

		try {
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            
            Element lotes = XMLUtils.getRequiredChild(parametros, "lotes");
			
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The session is opened once here and shared by ajustaFinanceiroPDD and the
			// stored-procedure call for every batch.
			jdbc.openSession();

            Element retorno = new Element("retorno");
            Element lotesRetorno = new Element("lotes");
			retorno.addContent(lotesRetorno);
			
			// qtdPedidos counts every child, so qtdNaoExcluidos is the number of requested entries
			// left unprocessed. Example: 5 requested and 3 processed give qtdExcluidos 3 and
			// qtdNaoExcluidos 2.
			qtdPedidos = lotes.getChildren().size();
			
			for (Iterator iterator = lotes.getChildren().iterator(); iterator.hasNext(); ) {
                Element lote = (Element) iterator.next();
				
				BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(lote, "codEmp");
				BigDecimal numLote = XMLUtils.getContentChildAsBigDecimal(lote, "numLote");
				Timestamp referencia = XMLUtils.getContentChildAsTimeStamp(lote, "referencia");
				
				// The loop stops at the first entry with a missing or zero company or batch
				// number, or a missing reference. That entry and any after it count toward
				// qtdNaoExcluidos.
				if (codEmp == null || BigDecimal.ZERO.compareTo(codEmp) == 0 || numLote == null || BigDecimal.ZERO.compareTo(numLote) == 0 || referencia == null) {
					break;
				}

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				DynamicVO loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MestreLote", new Object[]{codEmp, referencia, numLote});

				// If this check throws, nothing more is done for this batch and the exception
				// reaches the catch below, which ends the whole request.
				MestreLoteUtils.validaEdicaoLote(loteVO, dwfEntityFacade);

				// Runs before the entries are deleted, with the same batch key.
				ajustaFinanceiroPDD(codEmp, numLote, referencia, jdbc, dwfEntityFacade);


				// With dialect code 0, STP_EXCLUIR_LOTE receives company, reference, batch and the
				// current user. The Lancamento session cache is then cleared, because those rows
				// were removed outside the entity layer. Other dialects remove the entries through
				// removeByCriteria with the same three key values.
				if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
					CallableStatement cstm = jdbc.getConnection().prepareCall("{call STP_EXCLUIR_LOTE(?,?,?,?)}");
					cstm.setBigDecimal(1,codEmp);
					cstm.setTimestamp(2,referencia);
					cstm.setBigDecimal(3,numLote);
					cstm.setBigDecimal(4, AuthenticationInfo.getCurrent().getUserID());

					cstm.execute();

					dwfEntityFacade.clearSessionCache("Lancamento");
				} else {
					Object[] paramValues = new Object[]{codEmp, referencia, numLote};

					FinderWrapper finderLancamentosLote = new FinderWrapper("Lancamento", "CODEMP = ? AND REFERENCIA = ? AND NUMLOTE = ?", paramValues);

					finderLancamentosLote.setMaxResults(-1);
					dwfEntityFacade.removeByCriteria(finderLancamentosLote);
				}


				Element loteRetorno = new Element("lote");
				XMLUtils.addContentElement(loteRetorno, "codEmp", String.valueOf(codEmp));
				XMLUtils.addContentElement(loteRetorno, "numLote", String.valueOf(numLote));
				// The reference is echoed as dd/MM/yyyy through the ddMMyyyy field.
				XMLUtils.addContentElement(loteRetorno, "referencia", ddMMyyyy.format(referencia));
				lotesRetorno.addContent(loteRetorno);

				qtdExcluidos++;
			}
			
			XMLUtils.addAttributeElement(retorno, "qtdExcluidos", qtdExcluidos);
			XMLUtils.addAttributeElement(retorno, "qtdNaoExcluidos", qtdPedidos - qtdExcluidos);
			
			
			
			ctx.getBodyElement().addContent(retorno);

		} catch(Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs queFinPDDN.sql with the batch key and NUMLANC zero and takes NUFIN from the first
	 * column of the first row only. When NUFIN is positive, the Financeiro record gets PDD set to
	 * S, and its IntegracaoContabFin links for this batch with ORIGEM 2 are removed. No row, or a
	 * null or non-positive NUFIN, leaves everything unchanged.
	 */
	private void ajustaFinanceiroPDD(BigDecimal codEmp, BigDecimal numLote, Timestamp referencia, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		NativeSql queFinPddN = new NativeSql(jdbc);
		queFinPddN.loadSql(LotesContabeisSPBean.class, "queFinPDDN.sql");
		queFinPddN.setNamedParameter("CODEMP", codEmp);
		queFinPddN.setNamedParameter("NUMLOTE", numLote);
		queFinPddN.setNamedParameter("REFERENCIA", referencia);
		queFinPddN.setNamedParameter("NUMLANC", BigDecimal.ZERO);
		
		ResultSet rset = null;
		
		try {
			rset = queFinPddN.executeQuery();
			if(rset.next()){
				BigDecimal nuFin = rset.getBigDecimal(1);
				
				// getValueOrZero turns a null NUFIN into zero, so a null fails this test.
				if (BigDecimalUtil.getValueOrZero(nuFin).longValue() > 0L) {
					PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					finVO.setProperty("PDD", "S");
					finEntity.setValueObject(finVO);
					
					FinderWrapper finder = new FinderWrapper("IntegracaoContabFin", "CODEMP = ? AND NUMLOTE = ? AND REFERENCIA = ? AND NUNICO = ? AND ORIGEM = '2'", new Object[]{codEmp, numLote, referencia, nuFin});
					finder.setMaxResults(-1);
					dwfEntityFacade.removeByCriteria(finder);
				}
			}
		}finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	
	/**
	 * Fecha o mes de referencia. Caso a data referencia atual seja o ultimo mes do exercicio, gera um event para que o usuario
	 * escolha se devera ou nao fechar tambem o Exercicio.
	 * @param ctx Service Context
	 * */
	public void processarFechamentoMes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean exercicioFechado = false;
			
			// Inputs are read only after the session is open, so failures while parsing still pass
			// through the catch and finally below.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "CODEMP");
			Timestamp dataRef = XMLUtils.getRequiredAttributeAsTimestamp(parametros, "REFERENCIA");
			// When ultimoMes is false, reaching the period's last month raises the confirmation
			// event below instead of closing.
			boolean isValidaMesFech = XMLUtils.getAttributeAsBoolean(parametros, "ultimoMes");

		    DynamicVO empVO     = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmp);

		    // A month difference of zero means dataRef falls in the same month as DTFIMPERCTB.
		    // Without confirmation, the client event asks whether to close the exercise too and
		    // the call is cancelled before anything is changed.
		    if(!isValidaMesFech && TimeUtils.getDifferenceInMonths(dataRef, empVO.asTimestamp("DTFIMPERCTB")) == 0) {
		    	String messageError = "Aten\u00e7\u00e3o, O m\u00eas atual \u00e9 o \u00fatimo m\u00eas do exerc\u00edcio.Confirma fechamento do m\u00eas e do exerc\u00edcio ?";
		    	Element eventElement = new Element("event");
				eventElement.setAttribute("messageError", messageError);
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecont.valida.fechMes", eventElement);
				throw new ServiceCanceledException();
		    }
		
			// Steps run in a fixed order. First the ZeramentoDeContasHelper check for the whole
			// month (null batch). Then the month is refused if any batch from the first month of
			// the period up to dataRef is still open. Then unreleased entries are released, and
			// TCBSAL DEBMES/CREDMES are aligned with the TCBLAN totals. Only after that are
			// balances carried forward. The period start is moved to day 1 of its month, so a
			// start on day 15 still covers that whole month.
			Timestamp dtRefInicioPeriodoContabil = new Timestamp(TimeUtils.getMonthStart(empVO.asTimestamp("DTINICPERCTB").getTime()));
			ZeramentoDeContasHelper.validarSeTemCRSemPoder(codEmp, dataRef, null);
			validaLoteAberto(dtRefInicioPeriodoContabil, dataRef, codEmp, dwfFacade);
			liberaLancamentos(dataRef, codEmp, dwfFacade);
			checarTotalDebCred(dataRef, codEmp, dwfFacade, jdbc);
			
			// One calendar month after dataRef; the carried-forward TCBSAL rows are keyed by it.
			Timestamp proximoMes = new Timestamp(TimeUtils.add(dataRef.getTime(), 1, Calendar.MONTH));
			// Balances are read after checarTotalDebCred, so the amounts carried forward use the
			// corrected DEBMES and CREDMES.
			FinderWrapper finder = new FinderWrapper("SaldoConta", "this.CODEMP = ? AND this.REFERENCIA = ?", new Object[]{codEmp, dataRef});
			finder.setMaxResults(-1);
			finder.setOrderBy(" CODCTACTB, CODCENCUS, CODPROJ ");
			Collection<DynamicVO> saldosVO = dwfFacade.findByDynamicFinderAsVO(finder);
			
			NativeSql queExisteSaldo = new NativeSql(jdbc);
			queExisteSaldo.appendSql("SELECT 1 ");
			queExisteSaldo.appendSql(" FROM TCBSAL ");
			queExisteSaldo.appendSql("WHERE CODEMP = :CODEMP ");
			queExisteSaldo.appendSql(" AND REFERENCIA=  :REFERENCIA ");
			queExisteSaldo.appendSql(" AND CODCTACTB = :CODCTACTB ");
			queExisteSaldo.appendSql(" AND CODCENCUS = :CODCENCUS ");
			queExisteSaldo.appendSql(" AND CODPROJ = :CODPROJ ");
			// One statement object serves every balance row; existeSaldo rebinds all five
			// parameters on each use.
			queExisteSaldo.setReuseStatements(true);
			
			// For each balance row of dataRef, next month's SALDOINICMES becomes SALDOINICMES +
			// DEBMES - CREDMES, e.g. 1000 + 300 - 200 = 1100. A missing next-month row is created
			// with zero DEBMES and CREDMES. An existing row has only SALDOINICMES replaced, so
			// movements already posted there are kept.
			for (DynamicVO saldoVO : saldosVO) {
				BigDecimal codCtaCtb = saldoVO.asBigDecimal("CODCTACTB");
				BigDecimal codCenCus = saldoVO.asBigDecimal("CODCENCUS");
				BigDecimal codProj = saldoVO.asBigDecimal("CODPROJ");
				
				boolean existeSaldo = existeSaldo(queExisteSaldo, codCenCus, codCtaCtb, codEmp, codProj, proximoMes);

				if(!existeSaldo) {
					DynamicVO novoSaldoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("SaldoConta");
					novoSaldoVO.setProperty("CODEMP", codEmp);
					novoSaldoVO.setProperty("REFERENCIA", proximoMes);
					novoSaldoVO.setProperty("CODCTACTB", saldoVO.asBigDecimal("CODCTACTB"));
					novoSaldoVO.setProperty("CODCENCUS", saldoVO.asBigDecimal("CODCENCUS"));
					novoSaldoVO.setProperty("CODPROJ", saldoVO.asBigDecimal("CODPROJ"));
					novoSaldoVO.setProperty("SALDOINICMES", saldoVO.asBigDecimal("SALDOINICMES").add((saldoVO.asBigDecimal("DEBMES").subtract(saldoVO.asBigDecimal("CREDMES")))));
					novoSaldoVO.setProperty("DEBMES", BigDecimal.ZERO);
					novoSaldoVO.setProperty("CREDMES", BigDecimal.ZERO);
					dwfFacade.createEntity("SaldoConta", novoSaldoVO);
				} else {
					
					// SaldoConta's key order is company, account, cost center, project, reference,
					// unlike the order used by the finder above.
					PersistentLocalEntity saldoEntity = dwfFacade.findEntityByPrimaryKey("SaldoConta", new Object[] { codEmp, codCtaCtb, codCenCus, codProj, proximoMes });
					DynamicVO saldoAlteradoVO = (DynamicVO) saldoEntity.getValueObject();
					saldoAlteradoVO.setProperty("SALDOINICMES", saldoVO.asBigDecimal("SALDOINICMES").add((saldoVO.asBigDecimal("DEBMES").subtract(saldoVO.asBigDecimal("CREDMES")))));
					saldoEntity.setValueObject(saldoAlteradoVO);	
				}
			}
			
			// empVO, read at the start, is written back through this entity after the branch
			// below, so every company change lands in one setValueObject call.
			PersistentLocalEntity empEntity = dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", codEmp);
			
			
			// When dataRef is the period's last month, an Exercicio row keyed by company and
			// DTINICPERCTB is created or updated with the period bounds. The company then moves
			// one year ahead: DTINICPERCTB plus one year, DTFIMPERCTB set to the last day of the
			// month one year after the old end, ULTPAGDIARIO reset to zero, and REFERENCIA set to
			// the new start.
			if (TimeUtils.getDifferenceInMonths(dataRef, empVO.asTimestamp("DTFIMPERCTB")) == 0) {
				
				PersistentLocalEntity exercicioEntity = null;
	            DynamicVO exercicioVO = null;
	            
	            try {
	            	exercicioEntity = dwfFacade.findEntityByPrimaryKey("Exercicio", new Object[]{codEmp, empVO.asTimestamp("DTINICPERCTB")});
	                exercicioVO = (DynamicVO) exercicioEntity.getValueObject();
	            } catch (FinderException e) {
	            	exercicioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Exercicio");
	            }
            	
	            Timestamp ultimoDiaAnoContabil = new Timestamp(TimeUtils.add(empVO.asTimestamp("DTFIMPERCTB").getTime(), 1, Calendar.YEAR));
	            
	            exercicioVO.setProperty("CODEMP", codEmp);
	            exercicioVO.setProperty("INICIOEXERCICIO", empVO.asTimestamp("DTINICPERCTB"));
	            exercicioVO.setProperty("FIMEXERCICIO", empVO.asTimestamp("DTFIMPERCTB"));
	            if(exercicioEntity == null) {
	            	dwfFacade.createEntity("Exercicio", exercicioVO);
	            } else{
	            	exercicioEntity.setValueObject(exercicioVO);
	            }
	            
				empVO.setProperty("ULTPAGDIARIO", BigDecimal.ZERO);
				empVO.setProperty("DTINICPERCTB", new Timestamp(TimeUtils.add(empVO.asTimestamp("DTINICPERCTB").getTime(), 1, Calendar.YEAR)));
				// Setting the day to the month's maximum keeps a month-end date at month end when
				// that month's length differs between the two years.
				empVO.setProperty("DTFIMPERCTB", new Timestamp(TimeUtils.set(ultimoDiaAnoContabil.getTime(), TimeUtils.getMaximum(ultimoDiaAnoContabil, Calendar.DAY_OF_MONTH), Calendar.DAY_OF_MONTH)));
				// Read after DTINICPERCTB was advanced, so REFERENCIA takes the new start rather
				// than the old one.
				empVO.setProperty("REFERENCIA", empVO.asTimestamp("DTINICPERCTB"));
				
				exercicioFechado = true;
			} 
			
			else {
				// In an ordinary month close, the company's current reference simply moves to the
				// next month.
				empVO.setProperty("REFERENCIA", proximoMes);
			}
			
			empEntity.setValueObject(empVO);
			
			String sucesso = "";
			
			if (exercicioFechado) {
				sucesso = "true";
			} else {
				sucesso = "false";
			}
			
            // valor is true only when the exercise was closed as well; an ordinary month close
            // reports false.
            Element sucessoXML = new Element("sucesso");
			sucessoXML.setAttribute("valor", sucesso);
			ctx.getBodyElement().addContent(sucessoXML);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Procedure para retornar o nubco pai em movimentacoes de transferencia que do Banco A para o B
	 * onde o nubco que foi passado foi do banco B.
	 * Quando a transferencia a conta eh debitada do Banco A e os lancamentos no Banco B.
	 * 
	 * @param ctx Parametros
	 * @throws MGEModelException Exception
	 * 
	 */
	public void resolvePKMovBancario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nuBco = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nuBco");
			
			// Joins TGFMBC with itself. MBD is the movement passed in, which must have RECDESP 1,
			// and MBO is a movement with RECDESP -1 that shares its NUMTRANSF, ORIGMOV and DTLANC,
			// with ORIGMOV limited to the listed codes.
			NativeSql queMovOrigem = new NativeSql(jdbc);
			queMovOrigem.appendSql(" SELECT ");
			queMovOrigem.appendSql("   MBO.NUBCO ");
			queMovOrigem.appendSql(" FROM ");
			queMovOrigem.appendSql("   TGFMBC MBO ");
			queMovOrigem.appendSql(" , TGFMBC MBD "); 
			queMovOrigem.appendSql(" WHERE MBD.NUBCO = :NUBCODEST "); 
			queMovOrigem.appendSql(" AND MBO.NUMTRANSF IS NOT NULL ");
			queMovOrigem.appendSql(" AND MBO.RECDESP = -1 "); 
			queMovOrigem.appendSql(" AND MBD.NUMTRANSF = MBO.NUMTRANSF ");
			queMovOrigem.appendSql(" AND MBD.ORIGMOV = MBO.ORIGMOV ") ;
			queMovOrigem.appendSql(" AND MBD.DTLANC = MBO.DTLANC ");
			queMovOrigem.appendSql(" AND MBD.RECDESP = 1 "); 
			queMovOrigem.appendSql(" AND MBO.ORIGMOV IN ('S','D','R','A','T') ");

			queMovOrigem.setNamedParameter("NUBCODEST", nuBco);
			
			rs = queMovOrigem.executeQuery();
			
			BigDecimal nuBcoRetorno = BigDecimal.ZERO;
			
			// Only the first match is used. With no match the given nuBco is returned unchanged,
			// and a match whose NUBCO is null yields 0.
			if (rs.next()) {
				nuBcoRetorno = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUBCO"));
			} else {
				nuBcoRetorno = nuBco;
			}
			
            Element pkMovFin = new Element("pkMovFin");
            pkMovFin.setText(nuBcoRetorno.toString());
			ctx.getBodyElement().addContent(pkMovFin);
		} catch (Exception e) {
			// Unlike the other services, failures here go through MGEModelException.throwMe
			// without the session context.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns true when TCBSAL already has a row for this company, account, cost center and
	 * project at proximoMes. All five parameters are rebound on each call because the caller
	 * reuses one query for every balance row.
	 */
	private boolean existeSaldo(NativeSql queExisteSaldo, BigDecimal codCenCus, BigDecimal codCtaCtb, BigDecimal codEmp, BigDecimal codProj, Timestamp proximoMes) throws Exception {
		
		ResultSet rs = null;
		
		try {
			queExisteSaldo.setNamedParameter("CODEMP", codEmp);
			queExisteSaldo.setNamedParameter("REFERENCIA", proximoMes);
			queExisteSaldo.setNamedParameter("CODCTACTB", codCtaCtb);
			queExisteSaldo.setNamedParameter("CODCENCUS", codCenCus);
			queExisteSaldo.setNamedParameter("CODPROJ", codProj);
			rs = queExisteSaldo.executeQuery();
			
			if(rs.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Makes the TCBSAL rows of dataRef agree with the TCBLAN totals. insereTcbSalFaltando first
	 * creates zero rows for combinations that have entries but no balance row. Entries are then
	 * summed per account, cost center, project and TIPLANC, and each matching balance row has
	 * CREDMES (TIPLANC R) or DEBMES (any other TIPLANC) replaced when the sum differs. A null
	 * CODPROJ in entries is grouped as project 0, matching how balance rows store it.
	 */
	private void checarTotalDebCred(Timestamp dataRef, BigDecimal codEmp, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		insereTcbSalFaltando(dataRef, codEmp, sql, dwfFacade);
		
		FinderWrapper finder = new FinderWrapper("SaldoConta", "this.CODEMP = ? AND this.REFERENCIA = ? ", new Object[]{codEmp, dataRef});
		finder.setOrderBy(" CODCTACTB, CODCENCUS, CODPROJ ");
		finder.setMaxResults(-1);
		
		// Read after the missing rows were inserted, so the new zero rows take part in the
		// comparison below.
		Collection<DynamicVO> saldosVO = dwfFacade.findByDynamicFinderAsVO(finder);
		
		NativeSql sqlLancamentos = new NativeSql(jdbc);
		sqlLancamentos.appendSql("SELECT CODCTACTB ");
		sqlLancamentos.appendSql(", CODCENCUS ");
		sqlLancamentos.appendSql(", CASE WHEN CODPROJ IS NULL THEN 0 ELSE CODPROJ END AS CODPROJ ");
		sqlLancamentos.appendSql(", TIPLANC ");
		sqlLancamentos.appendSql(", SUM(VLRLANC) AS TOTAL ");
		sqlLancamentos.appendSql("FROM TCBLAN ");
		sqlLancamentos.appendSql("WHERE CODEMP = :CODEMP ");
		sqlLancamentos.appendSql("AND REFERENCIA = :REFERENCIA ");
		sqlLancamentos.appendSql("GROUP BY CODCTACTB ");
		sqlLancamentos.appendSql(", CODCENCUS ");
		sqlLancamentos.appendSql(", CASE WHEN CODPROJ IS NULL THEN 0 ELSE CODPROJ END ");
		sqlLancamentos.appendSql(", TIPLANC ");
		sqlLancamentos.setNamedParameter("CODEMP", codEmp);
		sqlLancamentos.setNamedParameter("REFERENCIA", dataRef);
		sqlLancamentos.executeQuery();
		
		ResultSet result = sqlLancamentos.executeQuery();
		
		while(result.next()) {
			BigDecimal codCtaCtb = result.getBigDecimal("CODCTACTB");
			BigDecimal codCenCus = result.getBigDecimal("CODCENCUS");
			BigDecimal codProj = BigDecimalUtil.getValueOrZero(result.getBigDecimal("CODPROJ"));
			
			// Each grouped row is compared with every balance row of the month, so the work grows
			// with the number of groups times the number of balances.
			for (DynamicVO saldoVO : saldosVO) {
				if(saldoVO.asBigDecimal("CODCTACTB").intValue() == codCtaCtb.intValue() && saldoVO.asBigDecimal("CODCENCUS").intValue() == codCenCus.intValue() && saldoVO.asBigDecimal("CODPROJ").intValue() == codProj.intValue()){
					// Example: entries of one account summing 500 with TIPLANC R, against a
					// CREDMES of 450, set CREDMES to 500 and leave DEBMES untouched.
					if("R".equals(result.getString("TIPLANC"))) {
						if(saldoVO.asBigDecimal("CREDMES").doubleValue() != result.getBigDecimal("TOTAL").doubleValue()) {
							PersistentLocalEntity saldoEntity = dwfFacade.findEntityByPrimaryKey("SaldoConta", new Object[]{codEmp, codCtaCtb, codCenCus, codProj, dataRef});
							DynamicVO saldoAlteradoVO = (DynamicVO) saldoEntity.getValueObject();
							saldoAlteradoVO.setProperty("CREDMES", result.getBigDecimal("TOTAL"));
							saldoEntity.setValueObject(saldoAlteradoVO);
						}
					} else {						
						if(saldoVO.asBigDecimal("DEBMES").doubleValue() != result.getBigDecimal("TOTAL").doubleValue()) {
							PersistentLocalEntity saldoEntity = dwfFacade.findEntityByPrimaryKey("SaldoConta", new Object[]{codEmp, codCtaCtb, codCenCus, codProj, dataRef});
							DynamicVO saldoAlteradoVO = (DynamicVO) saldoEntity.getValueObject();
							saldoAlteradoVO.setProperty("DEBMES", result.getBigDecimal("TOTAL"));
							saldoEntity.setValueObject(saldoAlteradoVO);
						}
					}
				}
			}
		}
		JdbcUtils.closeResultSet(result);
		NativeSql.releaseResources(sqlLancamentos);
	}
	
	/**
	 * Appends its SQL to the NativeSql passed in, so the caller must hand over a fresh object. The
	 * query covers entries from dataRef onward (REFERENCIA >=), so missing balance rows of later
	 * references are also created, each at its entry's own reference. DISTINCT gives one row per
	 * company, reference, account, cost center and project. The three constant 0 columns are not
	 * read, and new rows get zero SALDOINICMES, DEBMES and CREDMES.
	 */
	private void insereTcbSalFaltando(Timestamp dataRef, BigDecimal codEmp, NativeSql sql, EntityFacade dwfEntityFacade) throws Exception {
		ResultSet rset = null;
		
		sql.appendSql("SELECT DISTINCT CODEMP ");
		sql.appendSql(", REFERENCIA ");
		sql.appendSql(", CODCTACTB ");
		sql.appendSql(", CODCENCUS ");
		sql.appendSql(", CASE WHEN CODPROJ IS NULL THEN 0 ELSE CODPROJ END AS CODPROJ ");
		sql.appendSql(", 0 ");
		sql.appendSql(", 0 ");
		sql.appendSql(", 0 ");
		sql.appendSql("FROM TCBLAN LAN ");
		sql.appendSql("WHERE CODEMP = :CODEMP ");
		sql.appendSql("AND REFERENCIA >= :REFERENCIA ");
		sql.appendSql("AND NOT EXISTS (SELECT 1 ");
		sql.appendSql("\t\t\t\t    FROM TCBSAL SAL "); 
		sql.appendSql("\t\t\t\t   WHERE SAL.CODEMP = :CODEMP "); 
		sql.appendSql("\t\t\t\t\tAND SAL.REFERENCIA = LAN.REFERENCIA "); 
		sql.appendSql("\t\t\t\t\tAND SAL.CODCTACTB = LAN.CODCTACTB ");
		sql.appendSql("\t\t\t\t\tAND SAL.CODCENCUS = LAN.CODCENCUS ");
		sql.appendSql("\t\t\t\t\tAND SAL.CODPROJ = CASE WHEN LAN.CODPROJ IS NULL THEN 0 ELSE LAN.CODPROJ END)");
		
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("REFERENCIA", dataRef);
		
		try {
			rset = sql.executeQuery();
			while (rset.next()) {
				DynamicVO salVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoConta");
				salVO.setProperty("CODEMP", rset.getBigDecimal("CODEMP"));
				salVO.setProperty("REFERENCIA", rset.getTimestamp("REFERENCIA"));
				salVO.setProperty("CODCTACTB", rset.getBigDecimal("CODCTACTB"));
				salVO.setProperty("CODCENCUS", rset.getBigDecimal("CODCENCUS"));
				salVO.setProperty("CODPROJ", rset.getBigDecimal("CODPROJ"));
				salVO.setProperty("SALDOINICMES", BigDecimal.ZERO);
				salVO.setProperty("DEBMES", BigDecimal.ZERO);
				salVO.setProperty("CREDMES", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("SaldoConta", salVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Libera os lancamentos do periodo que ainda nao estao liberados.
	 * 
	 * @param dataRef
	 *            Periodo Contabil Cadastrado
	 * @param codEmp
	 *            Empresa do perodo
	 */
	private void liberaLancamentos(Timestamp dataRef, BigDecimal codEmp, EntityFacade dwfFacade) throws Exception {
		FinderWrapper finderLancamentos = new FinderWrapper("Lancamento", "this.CODEMP = ? and this.REFERENCIA = ? and this.LIBERADO = 'N'", new Object[]{codEmp, dataRef});
		finderLancamentos.setMaxResults(-1);
		Collection<DynamicVO> listLancVO = dwfFacade.findByDynamicFinderAsVO(finderLancamentos);
		for (DynamicVO lancamentoVO : listLancVO) {
			BigDecimal numLote = lancamentoVO.asBigDecimal("NUMLOTE");
			BigDecimal numLanc = lancamentoVO.asBigDecimal("NUMLANC");
			String tipLanc = lancamentoVO.asString("TIPLANC");
			
			PersistentLocalEntity lancamentoEntity = dwfFacade.findEntityByPrimaryKey("Lancamento", new Object[]{codEmp, dataRef, numLote, numLanc, tipLanc, lancamentoVO.asBigDecimal("SEQUENCIA")});
			DynamicVO lancVO = (DynamicVO) lancamentoEntity.getValueObject();
			lancVO.setProperty("LIBERADO", "S"); 
			lancamentoEntity.setValueObject(lancVO);
		}
		
	}

	/**
	 * Verifica se existe lotes abertos entre as referencias informadas, caso exista retornara uma Exception com uma
	 * uma mensagem.
	 * 
	 * @param dataRefIni Inicio do periodo contabil
	 * @param dataRefFim Referencia a ser fechada
	 * @param codEmp Empresa do perodo
	 */
	private void validaLoteAberto(Timestamp dataRefIni, Timestamp dataRefFim, BigDecimal codEmp,EntityFacade dwfFacade) throws Exception {
		
		JdbcWrapper jdbc = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				NativeSql queTemLoteAberto = new NativeSql(jdbc);
				queTemLoteAberto.appendSql(" SELECT NUMLOTE, REFERENCIA ");
				queTemLoteAberto.appendSql(" FROM TCBLOT ");
				queTemLoteAberto.appendSql(" WHERE CODEMP = :CODEMP AND REFERENCIA >= :DTREFINI ");
				queTemLoteAberto.appendSql(" AND REFERENCIA <= :DTREFFIM ");
				queTemLoteAberto.appendSql(" AND SITUACAO IN ('A','R') ");
				queTemLoteAberto.appendSql(" ORDER BY REFERENCIA, NUMLOTE");
				queTemLoteAberto.setNamedParameter("CODEMP", codEmp);
				queTemLoteAberto.setNamedParameter("DTREFINI", dataRefIni);
				queTemLoteAberto.setNamedParameter("DTREFFIM", dataRefFim);
				
				ResultSet rset = null;
				try {
					rset = queTemLoteAberto.executeQuery();
					if (rset.next()) {
						SimpleDateFormat df = new SimpleDateFormat("MM/yyyy"); 
						StringBuffer msg = new StringBuffer();
						msg.append("O m\u00eas atual n\u00e3o poder\u00e1 ser fechado pois h\u00e1 Lote(s) aberto(s)!");
						msg.append(" \nLote aberto mais antigo: ").append(rset.getInt("NUMLOTE"));
						msg.append(", refer\u00eancia: ").append(df.format(rset.getTimestamp("REFERENCIA"))).append(".");
						throw new Exception(msg.toString());
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
	}
	
	/**
	 * Builds a resource with the given key and fallback text and returns the description that
	 * I18nManager resolves through the DWF JDBC wrapper.
	 */
	public String i18n(String chave, String msg) throws Exception {
		I18nManager.ResourceI18n r = new I18nManager.ResourceI18n();
		r.setResourceKey(chave);
		r.setDefaultValue(msg);
		return I18nManager.getInstance().getDescricao(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), r);
	}

	/**
	 * Copies one batch and all its entries to another company, batch number and reference, then
	 * replies with copiou true. Before writing it checks the six parameters, the Central de
	 * Certificação rule for the destination company (skipped for user 0), and that the destination
	 * batch does not exist yet. The header and every entry are created with the destination key,
	 * the current user in CODUSU, and DTMOV moved into the destination month by
	 * preparaDataMovimento.
	 */
	public void copiarLote(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmp");
			BigDecimal numLote = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "numLote");
			Timestamp dtReferencia = XMLUtils.getRequiredAttributeAsTimestamp(parametros, "referencia");
			
			BigDecimal codEmpDestino = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmpDest");
			BigDecimal numLoteDestino = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "numLoteDest");
			Timestamp dtReferenciaDestino = XMLUtils.getRequiredAttributeAsTimestamp(parametros, "referenciaDest");
			
			// These checks run before the session is opened, so a rejected request makes no
			// database access; a zero value is rejected the same as a missing one.
			if (codEmp == null || BigDecimal.ZERO.compareTo(codEmp) == 0) {
				throw new Exception("Selecione uma empresa.");
			} else if (numLote == null || BigDecimal.ZERO.compareTo(numLote) == 0) {
				throw new Exception("Selecione um lote v\u00e1lido.");
			} else if (dtReferencia == null) {
				throw new Exception("Selecione uma refer\u00eancia v\u00e1lida.");
			} else if (codEmpDestino == null || BigDecimal.ZERO.compareTo(codEmpDestino) == 0) {
				throw new Exception("Selecione uma empresa de destino.");
			} else if (numLoteDestino == null || BigDecimal.ZERO.compareTo(numLoteDestino) == 0) {
				throw new Exception("Selecione um lote de destino v\u00e1lido.");
			} else if (dtReferenciaDestino == null) {
				throw new Exception("Selecione uma refer\u00eancia de destino v\u00e1lida.");
			}
			
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			BigDecimal codUsu = ctx.getAutentication().getUserID();
			
			if (codUsu.compareTo(BigDecimal.ZERO) != 0 && !CentralCertificacaoUtils.verificarRegra("Empresa", codEmpDestino, codUsu)) {
				throw new Exception("De acordo com as regras definidas pela Central de Certifica\u00E7\u00E3o, o usu\u00E1rio  " + codUsu + " n\u00E3o tem permiss\u00E3o para visualizar/copiar dados para Empresa: " + codEmpDestino + ".");
			}
			
			BigDecimal numLoteEncontrado = validaLoteDestino(jdbc, codEmpDestino, numLoteDestino, dtReferenciaDestino);
			
			if (numLoteEncontrado != null) {
				throw new Exception("Lote " + numLoteEncontrado.toString() + " j\u00E1 existente na empresa destinat\u00E1ria, altere o n\u00FAmero do lote para que o mesmo possa ser copiado.");
			}
			
			Calendar dtRefDestCal = Calendar.getInstance();
			dtRefDestCal.setTime(dtReferenciaDestino);
			// The length of the destination month, e.g. 30 for a 30-day month; it caps the day
			// taken from each source DTMOV.
			int ultimoDiaMesRef = dtRefDestCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			DynamicVO loteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MestreLote", new Object[]{codEmp, dtReferencia, numLote});
			
			// When the source header is not found, no header is created, but the entry copy below
			// still runs.
			if (loteVO != null) {
				// Only the key, DTMOV and CODUSU are changed; every other column comes from the
				// source batch's VO.
				loteVO.setProperty("CODEMP", codEmpDestino);
				loteVO.setProperty("NUMLOTE", numLoteDestino);
				loteVO.setProperty("REFERENCIA", dtReferenciaDestino);
				loteVO.setProperty("DTMOV", preparaDataMovimento(dtRefDestCal, ultimoDiaMesRef, loteVO.asTimestamp("DTMOV")));
				loteVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				
				dwfEntityFacade.createEntity("MestreLote", loteVO);
			}
			
			// Entries are read by the source key; each found VO is rekeyed and created under the
			// destination batch.
			FinderWrapper finder = new FinderWrapper("Lancamento", "this.CODEMP = ? AND this.NUMLOTE = ? AND this.REFERENCIA = ? ", new Object[]{codEmp, numLote, dtReferencia});
			finder.setMaxResults(-1);
			Collection<DynamicVO> lancamentosCollection = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			if (!lancamentosCollection.isEmpty()) {
				Iterator iterator = lancamentosCollection.iterator();
				while (iterator.hasNext()) {
					DynamicVO lancamentoVO = (DynamicVO) iterator.next();
					
					lancamentoVO.setProperty("CODEMP", codEmpDestino);
					lancamentoVO.setProperty("NUMLOTE", numLoteDestino);
					lancamentoVO.setProperty("REFERENCIA", dtReferenciaDestino);
					lancamentoVO.setProperty("DTMOV", preparaDataMovimento(dtRefDestCal, ultimoDiaMesRef, lancamentoVO.asTimestamp("DTMOV")));
					lancamentoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					
					dwfEntityFacade.createEntity("Lancamento", lancamentoVO);
				}
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "copiou", true);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Keeps the day of month of the source date but places it in the destination month, capped at
	 * that month's last day: day 31 into a 30-day month gives day 30, and day 10 stays 10. The
	 * shared calendar is modified on each call, and the time of day comes from the destination
	 * reference.
	 */
	private Timestamp preparaDataMovimento(Calendar dtRefDestCal, int ultimoDiaMesRef, Timestamp dtMovOrig) throws Exception {
		Calendar dtMovOrigCal = Calendar.getInstance();
		dtMovOrigCal.setTime(dtMovOrig);
		int diaMovOrigem = dtMovOrigCal.get(Calendar.DAY_OF_MONTH);
		
		dtRefDestCal.set(Calendar.DAY_OF_MONTH, diaMovOrigem >= ultimoDiaMesRef ? ultimoDiaMesRef : diaMovOrigem);
		
		return new Timestamp(dtRefDestCal.getTimeInMillis());
	}
	
	/**
	 * Runs queExisteLote.sql with the destination key and returns the NUMLOTE of its first row, or
	 * null when no row comes back; copiarLote treats any non-null result as an already existing
	 * destination batch.
	 */
	private BigDecimal validaLoteDestino(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal numLote, Timestamp dtReferencia) throws Exception {
		NativeSql sqlLote = null;
		ResultSet rsetLote = null;
		BigDecimal numLoteDestino = null;
		
		try {
			sqlLote = new NativeSql(jdbc);
			sqlLote.loadSql(this.getClass(), "queExisteLote.sql");
			sqlLote.setNamedParameter("CODEMP", codEmp);
			sqlLote.setNamedParameter("NUMLOTE", numLote);
			sqlLote.setNamedParameter("REFERENCIA", dtReferencia);
			
			rsetLote = sqlLote.executeQuery();
			if (rsetLote.next()) {
				numLoteDestino = rsetLote.getBigDecimal("NUMLOTE");
			}
			
		} finally {
			NativeSql.releaseResources(sqlLote);
			JdbcUtils.closeResultSet(rsetLote);
		}
		
		return numLoteDestino;
	}

	/**
	 * Each service call opens and closes its own session and JDBC wrapper, so the lifecycle
	 * callbacks have no resources to manage.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.context = sessionContext;
	}
	
	
	/**
	 * Counters for one alterarSituacao request, shared by reference with alteraSituacaoLote and
	 * written one per element into the retorno reply. Within alteraSituacaoLote each path raises
	 * at most one counter per batch.
	 */
	class TotAlteracoes {
		int qtdLotesFechados = 0;
		int qtdLotesAbertos = 0;
		int qtdLotesSemEmpresa = 0;
		int qtdLotesNumZerado = 0;
		int qtdLotesSemReferencia = 0;
		int qtdLotesSituacaoInvalida = 0;
		int qtdLotesComDiferenca = 0;
		int qtdLotesVlrTotLoteDiferenteVlrCredito = 0;
	}
}
