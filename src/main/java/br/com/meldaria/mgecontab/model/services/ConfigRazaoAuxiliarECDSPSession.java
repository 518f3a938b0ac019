/*
 * Container-facing session bean for the ConfigRazaoAuxiliarECDSP service: each lifecycle callback
 * hands off to ConfigRazaoAuxiliarECDSPBean, which holds the behaviour, while unsetSessionContext
 * and ejbCreate do nothing.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfigRazaoAuxiliarECDSPSession extends ConfigRazaoAuxiliarECDSPBean implements SessionBean
{

	@Override
	public void ejbActivate() throws EJBException, RemoteException
    {
		super.ejbActivate();
    }

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
    {
		super.ejbPassivate();
    }

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext()
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}


	/**
	 * No-argument ejbCreate pairs with the home interface's create(); it prepares no state beyond
	 * what setSessionContext passes to the parent bean.
	 */
	public void ejbCreate() throws CreateException
    {
    }

}
