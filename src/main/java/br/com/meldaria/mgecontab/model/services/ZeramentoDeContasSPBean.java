/*
 * Session bean whose three services each open a JapeSession and a JDBC session, build a
 * ZeramentoDeContasHelper from the request's parametros element, and delegate to it.
 * processarResultado loads the reference date, then checks the batch, the date and the group
 * range, fetches the account interval, and only then applies the result. findContaResultado copies
 * the helper's element into the response, and validateCtPrejLuc only runs the helper's check.
 * Failures go through throwsMGEModelExceptionRollingBack, which marks the container transaction
 * rollback-only before rethrowing.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ZeramentoDeContasSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;
    
    protected SessionContext context;

	public void processarResultado(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			final Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			final ZeramentoDeContasHelper helper = new ZeramentoDeContasHelper(dwfFacade, jdbc, parametros);
			helper.buscaDataReferenciaEmpresa();
			// Each failed check marks rollback and throws immediately, so the later checks and
			// aplicarResultado never run. The message text comes from the localized bundle keyed
			// by this class.
			if (!helper.loteValido())
				throwsMGEModelExceptionRollingBack(
						new Exception(I18nServerSideBundle.getString("msgAlertLoteExistente",ZeramentoDeContasSPBean.class)));
			if (!helper.dataReferenciaValida())
				throwsMGEModelExceptionRollingBack(
						new Exception(I18nServerSideBundle.getString("msgDataForaReferencia",ZeramentoDeContasSPBean.class)));
			if (!helper.intervaloGrupoValido())
				throwsMGEModelExceptionRollingBack(
						new Exception(I18nServerSideBundle.getString("msgAlertGrupoFinalMenorInicial",ZeramentoDeContasSPBean.class)));
			try {
				final ArrayList<LancamentoDTO> historicoLancamentos = helper.getIntervaloContas();
				// An interval with no entries is rejected before aplicarResultado is called.
				if (historicoLancamentos.isEmpty())
					throwsMGEModelExceptionRollingBack(
							new Exception(I18nServerSideBundle.getString("msgAlertIntervaloSemDados",ZeramentoDeContasSPBean.class)));

				helper.aplicarResultado(historicoLancamentos);
			} catch (final ZeramentoDeContasHelper.CisaoForaDaDataException e) {
				ctx.addClientEvent("br.com.meldaria.mgecontabilidade.zeramento.contas.fora.data.cisao.empresa",
						new Element("response"));
				throw new ServiceCanceledException();
			}
		} catch (final Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			// The null check covers a failure in JapeSession.open or getJdbcWrapper, which happens
			// before jdbc is assigned.
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	public void findContaResultado(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			final Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			final ZeramentoDeContasHelper helper = new ZeramentoDeContasHelper(dwfFacade, jdbc, parametros);
			// The helper's element is added to the response body as it is.
			Element ctResultado = helper.findContaResultado();
			ctx.getBodyElement().addContent(ctResultado);			
			
		} catch (final Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}	

	public void validateCtPrejLuc(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			final Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
			final ZeramentoDeContasHelper helper = new ZeramentoDeContasHelper(dwfFacade, jdbc, parametros);
			// Nothing is added to the response here, so the caller learns the outcome only from
			// whether an exception comes back.
			helper.validateCtPrejLuc();
			
		} catch (final Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}	
	
	
	/**
	 * setSessionContext must have run first, because context is dereferenced before the rethrow.
	 */
	private void throwsMGEModelExceptionRollingBack(final Throwable t) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(t);
	}
	
	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;	    
		
	}			

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
	
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
	
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
	
    }

}
