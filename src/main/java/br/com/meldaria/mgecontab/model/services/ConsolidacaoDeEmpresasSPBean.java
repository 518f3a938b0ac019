/*
 * Session service that consolidates companies into a target company and checks whether that target
 * may be used. consolidar reads a parametros element into a ConsolidacaoDeEmpresasHelper inside a
 * long-running transaction block. If the target exists, it validates the periods and chart of
 * accounts and then clears and updates the target; otherwise it creates the target. It then runs a
 * fixed sequence of helper steps. existeEmpDestino asks the helper how the target is flagged and
 * writes the answer to the response body, marking the transaction for rollback on error.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConsolidacaoDeEmpresasSPBean implements SessionBean {
	
	/**
	 * Session beans are serializable through EnterpriseBean, hence the version id.
	 */
	private static final long serialVersionUID = 1L;
	protected SessionContext context;	
	
	public void consolidar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			// Timeouts are lifted before any work starts: the session can no longer time out, and
			// the property set below turns off query timeouts for this session.
			hnd.setCanTimeout(false);
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");						
			// aumenta o timeout da transação para sete dias
		    TXManagerUtil.lookup().setTransactionTimeout(7 * 24 * 60 * 60);
		    JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
		    
		    // All helper steps run in the one block passed to execWithTX; the JDBC session is
		    // opened and closed inside that block.
		    hnd.execWithTX(new JapeSession.TXBlock() {
	            public void doWithTx() throws Exception {
	    			JdbcWrapper jdbc= null;
	    			try {
		    			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
		            	jdbc = dwfFacade.getJdbcWrapper();
		            	jdbc.openSession();
		            	
	    				// Sets the session property habilita.validacao.alteracao.total.lote to
	    				// false before any lot is deleted or created.
	    				JapeSession.putProperty("habilita.validacao.alteracao.total.lote", false);
	    				ConsolidacaoDeEmpresasHelper helper = new ConsolidacaoDeEmpresasHelper(dwfFacade, jdbc);
	    				helper.preencheParametrosFromXml(parametros);	
	    				
	    				if (helper.isExisteEmpresa()) {		
	    					// The && short-circuits, so the chart of accounts is checked only when
	    					// the periods pass; if either check fails, msgErrorExPlanoCta is
	    					// raised and nothing is deleted.
	    					if(helper.validarExercicios() && helper.validarPlanoConta()) {	            			

	            				helper.excluirLotes();
	            				helper.atualizarEmpresa();
	                		}
	                		else {
	                			throw new Exception(I18nServerSideBundle.getString("msgErrorExPlanoCta", ConsolidacaoDeEmpresasSPBean.class));
	                		}
	            		}
	            		else {
	            			helper.criarEmpresaConsolidacao();
	            		}
	        			// These steps are shared by new and existing targets and run in this
	        			// order; the in-progress parameter is inserted first and removed last, so
	        			// an exception in between leaves the removal unrun.
	        			helper.inserirParamConsolidandoEmp();
	        			helper.criarLotesEmpConsolidacao();
	        			helper.atualizarSaldoInclusoes();
	        			helper.insereContasSemMovimento();
	        			helper.removerParamConsolidandoEmp();
	    			} finally {
						if (jdbc != null){	
								jdbc.closeSession();							
						}
					}
	            }
		    });
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}finally{
			JapeSession.close(hnd);	
		}
	}

	public void existeEmpDestino(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc= null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
        	jdbc = dwfFacade.getJdbcWrapper();
        	jdbc.openSession();
        	Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");						

			BigDecimal codEmpDestino = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmpDestino");
			ConsolidacaoDeEmpresasHelper helper = new ConsolidacaoDeEmpresasHelper(dwfFacade, jdbc);
			helper.setCodEmpDestino(codEmpDestino);
			// The target is refused when existeEmpConsolidacao("N") or existeEmpSemPreferencia is
			// true; otherwise the "S" result, true or false, is returned as the
			// existeEmpConsolidacao attribute.
			boolean existeEmpConsolidacao = helper.existeEmpConsolidacao("S");
			boolean existeEmpNaoConsolidacao = helper.existeEmpConsolidacao("N"); 
			boolean existeEmpSemPreferencia = helper.existeEmpSemPreferencia();
			if (existeEmpNaoConsolidacao || existeEmpSemPreferencia) {
				// The exception raised here passes through the catch below, which runs the
				// rollback helper a second time.
				throwsMGEModelExceptionRollingBack(new Exception(I18nServerSideBundle.getString("msgErroEmpresaDestNaoEhCons", ConsolidacaoDeEmpresasSPBean.class)));
			}else {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "existeEmpConsolidacao", existeEmpConsolidacao);
			}
		} catch (Exception e) {
		  throwsMGEModelExceptionRollingBack(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}			
			JapeSession.close(hnd);	
		}
	}
	
	/**
	 * Marks the container transaction for rollback before converting and rethrowing t, so changes
	 * made in that transaction are not committed.
	 */
	private void throwsMGEModelExceptionRollingBack(Throwable t) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(t);
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stored for the setRollbackOnly call in throwsMGEModelExceptionRollingBack.
		context = ctx;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}
	
	public void ejbRemove() throws EJBException, RemoteException {
	}	
}
