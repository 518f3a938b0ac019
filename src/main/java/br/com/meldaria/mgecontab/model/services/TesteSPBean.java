/*
 * Session bean behind TesteSP; each operation runs inside a JapeSession that is opened first and
 * closed in a finally block. testeServico writes the logged-in user's Exemplo rows as XML into the
 * response body. proximoNumeroLancamento reads the highest NUMLANC in TCBLAN through raw JDBC and
 * answers with that value plus one. servicoTransacional only opens and closes a session, marking
 * the transaction for rollback if opening fails, using the SessionContext kept by
 * setSessionContext.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TesteSPBean implements SessionBean {

	protected SessionContext context;

	public void testeServico(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			// Filters on the authenticated user's ID, so each caller sees only rows whose CODUSU
			// matches their own.
			FinderWrapper finder = new FinderWrapper("Exemplo", "this.CODUSU = ?", new Object[] { codUsu });
			Collection<DynamicVO> listaRegistros = dwfFacade.findByDynamicFinderAsVO(finder);
			Element registrosElem = new Element("registros");
			// Each VO becomes one registro element with CODIGO and NOME children. An empty result
			// still adds an empty registros element to the response.
			for (DynamicVO vo : listaRegistros) {
				Element registro = new Element("registro");
				XMLUtils.addContentElement(registro, "CODIGO", vo.asBigDecimal("CODIGO"));
				XMLUtils.addContentElement(registro, "NOME", vo.asString("NOME"));
				registrosElem.addContent(registro);
			}
			// The wrapper is attached only after the loop finishes, so an exception partway
			// through leaves the response body untouched.
			ctx.getBodyElement().addContent(registrosElem);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void servicoTransacional(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
		} catch (Exception e) {
			// Rollback is marked before the rethrow, so the container discards the transaction
			// while the caller still gets the original exception.
			context.setRollbackOnly();
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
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
	
	public void proximoNumeroLancamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		PreparedStatement pstm = null;
		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			pstm = jdbc.getConnection().prepareStatement("SELECT MAX(NUMLANC) FROM TCBLAN");
			rset = pstm.executeQuery();
			if (rset.next()) {
				// MAX over an empty table yields one row holding SQL NULL, which getInt reads as
				// 0, so the first number returned is 1. If the maximum is 41, the answer is 42.
				Integer proximoNumLanc = rset.getInt(1) + 1;
				System.out.println("numero lancamento = " + proximoNumLanc.toString());
				rset.close();
				Element lancamento = new Element("lancamento");
				XMLUtils.setAttibuteValue(lancamento, "numero", proximoNumLanc);
				ctx.getBodyElement().addContent(lancamento);
			}
			else {
				// Reached only when the aggregate query returns no row at all.
				throw new Exception("Não foi possível obter o próximo número de lançamento.");
			}
		} catch (Exception e) {
			// Every failure, including the one thrown just above, is handed to
			// MGEModelException.throwMe before the finally block releases resources.
			MGEModelException.throwMe(e);
		} finally {
			// Closed in reverse of opening order: result set and statement, JDBC session, then the
			// Jape session.
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeStatement(pstm);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

}
