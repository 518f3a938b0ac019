/*
 * Container-facing subclass of ZeramentoDeContasSPBean whose lifecycle callbacks delegate to the
 * bean. Through that delegation, setSessionContext still fills the context field that
 * throwsMGEModelExceptionRollingBack dereferences to mark rollback.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ZeramentoDeContasSPSession extends ZeramentoDeContasSPBean implements SessionBean {

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
	super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
	super.ejbPassivate();
    }

    @Override
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
	super.setSessionContext(ctx);
    }

    /**
     * Leaves the inherited context field as it is, so it keeps the last context set.
     */
    public void unsetSessionContext() {
	
    }
    
    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    	super.ejbRemove();
    }
    
    /**
     * No setup is needed; each service builds its helper and sessions anew on every call.
     */
    public void ejbCreate() throws CreateException {
    	
    }	    
}
