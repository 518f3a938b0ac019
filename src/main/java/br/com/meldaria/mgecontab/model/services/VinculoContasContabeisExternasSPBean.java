/*
 * Runs a company-specific update SQL against the company whose chart of accounts the given company
 * uses, but only after a check query reports something to update. atualizarContas reads CODEMP
 * from the request's params element and looks up CODEMPPLACTA. It then calls
 * existeContaParaAtualizar and runs the update. Both SQL texts are loaded from resource files
 * beside this class, take the same CODEMP and CODEMPPLACTA named parameters, and share one JDBC
 * session inside a JapeSession.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class VinculoContasContabeisExternasSPBean extends BaseSPBean implements SessionBean {
	
	public void atualizarContas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "CODEMP");
			
			// Two lookups: the company's EmpresaContabilidade row gives CODEMPPLACTA, and the
			// Empresa row for that code gives the trade name, which is used only in the error
			// message.
			DynamicVO empresaContabilidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[]{codEmp});
			BigDecimal empPlanoConta = empresaContabilidadeVO.asBigDecimal("CODEMPPLACTA");
			DynamicVO empPlanoContaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{empPlanoConta});
			String descricaoEmpresaPlanoConta = empPlanoContaVO.asString("NOMEFANTASIA");
			
			// When the check finds nothing, the service fails with a message naming the
			// chart-owning company, and the update never runs.
			if(!existeContaParaAtualizar(jdbc, codEmp, empPlanoConta)) {
				throw new Exception("Não existem contas no plano de contas da empresa\n'" + empPlanoConta  + " - " + descricaoEmpresaPlanoConta + "' que não estejam cadastradas para a empresa informada.");
			}
			
			NativeSql sqlAtualizarContas = null;
			// This inner finally releases the NativeSql before the outer finally closes the JDBC
			// session it runs on.
			try {
				sqlAtualizarContas = new NativeSql(jdbc);
				sqlAtualizarContas.loadSql(this.getClass(), "queAtualizarContaContabilExterna.sql");
				sqlAtualizarContas.setNamedParameter("CODEMP", codEmp);
				sqlAtualizarContas.setNamedParameter("CODEMPPLACTA", empPlanoConta);
				sqlAtualizarContas.executeUpdate();
			} finally {
				NativeSql.releaseResources(sqlAtualizarContas);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns true only when the first column of the first row is a nonzero number. No row, or a
	 * value of 0, gives false; for example, a count of 3 gives true.
	 */
	private boolean existeContaParaAtualizar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal empPlanoConta) throws Exception {
		boolean existeContaParaAtualizar = false;
		NativeSql sqlExisteContas = null;
		ResultSet rsetExisteContas = null;
		try {
			sqlExisteContas = new NativeSql(jdbc);
			sqlExisteContas.loadSql(this.getClass(), "queExisteContaParaAtualizar.sql");
			sqlExisteContas.setNamedParameter("CODEMP", codEmp);
			sqlExisteContas.setNamedParameter("CODEMPPLACTA", empPlanoConta);
			rsetExisteContas = sqlExisteContas.executeQuery();
			if(rsetExisteContas.next()) {
				existeContaParaAtualizar = rsetExisteContas.getBigDecimal(1).compareTo(BigDecimal.ZERO) != 0;
			}
		} finally {
			NativeSql.releaseResources(sqlExisteContas);
			JdbcUtils.closeResultSet(rsetExisteContas);
		}
		return existeContaParaAtualizar;
	}
	
	/**
	 * Stores the container context in the inherited context field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;	    
		
	}			

}
