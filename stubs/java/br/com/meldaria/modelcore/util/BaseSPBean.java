// Stand-in for the ERP host's BaseSPBean: the base of the service beans, holding the EJB session
// context the container hands in (services call context.setRollbackOnly on errors).
package br.com.meldaria.modelcore.util;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import br.com.meldaria.modelcore.MGEModelException;

public abstract class BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	/** Marks the transaction for rollback, then rethrows as MGEModelException.throwMe does. */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
		// the stand-in keeps beans in memory: there is no passivated state to restore
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		// the stand-in never passivates a bean
	}

	public void ejbRemove() throws EJBException, RemoteException {
		this.context = null;
	}
}
