/*
 * Checks a user-supplied SQL query by running it against the database with optional parameters
 * from the request's params element. The query is uppercased and rejected if it contains ORDER BY.
 * It then gets named parameters CODEMP, DTINI, DTFIM and CODCTACTB for whichever values are
 * present and is executed once; it passes only if at least one row comes back. Every failure
 * reaches the client as an MGEModelException whose message starts with the validation prefix.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ConfigRazaoAuxiliarECDSPBean implements SessionBean {
	private SessionContext context;
	
	/**
	 * The finally block releases the result set, the native SQL and the JDBC session, then closes
	 * the Jape session, whether validation passed or failed.
	 */
	public void validarSql( ServiceContext ctx )
	throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			Element params = ctx.getRequestBody().getChild("params");
			
			// Uppercasing lets the ORDER BY check ignore case, but any literals inside the query
			// are uppercased too before it runs.
			String query = XMLUtils.getContentChildAsString(params, "SQL").toUpperCase();
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "CODEMP");
			Timestamp dtInicial = XMLUtils.getContentChildAsTimeStamp(params, "DTINICIAL");
			Timestamp dtFinal = XMLUtils.getContentChildAsTimeStamp(params, "DTFINAL");
			BigDecimal codCtaCtb = XMLUtils.getContentChildAsBigDecimal(params, "CODCTACTB");
			
			if(query.contains("ORDER BY")){
				throw new Exception("A instrução SQL não pode conter a cláusula 'ORDER BY'.");
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			// Each parameter is bound only when its request field is present, so a query can
			// reference any subset of the four names.
			if(codEmp != null){
				sql.setNamedParameter("CODEMP", codEmp);
			}
			
			if(dtInicial != null){
				sql.setNamedParameter("DTINI", dtInicial);
			}
			
			if(dtFinal != null){
				sql.setNamedParameter("DTFIM", dtFinal);
			}
			
			if(codCtaCtb != null){
				sql.setNamedParameter("CODCTACTB", codCtaCtb);
			}
			
			rset = sql.executeQuery();
			
			// Only the first row is fetched; an empty result counts as a validation failure.
			if(rset.next()){
				//OK
			}else{
				throw new Exception("A instrução SQL não retornou valores.");
			}
					
		} catch (Exception e) {
			// Prefixes the original message before conversion, so the ORDER BY rejection reaches
			// the client as 'Erro de validação da instrução SQL: A instrução SQL não pode conter a
			// cláusula 'ORDER BY'.'
			try {
				String message = "Erro de validação da instrução SQL: " + e.getMessage();
				throw new Exception(message);
			} catch (Exception e2) {
				MGEModelException.throwMe(e2);
			}
		}finally{
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
