/*
 * Container-facing session class that inherits every business method from
 * BackgroundProcessImportacaoDeLoteSPBean and forwards each lifecycle callback to it. Its
 * unsetSessionContext does nothing, so the context stored in the parent stays set.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BackgroundProcessImportacaoDeLoteSPSession extends BackgroundProcessImportacaoDeLoteSPBean implements SessionBean {   

	public BackgroundProcessImportacaoDeLoteSPSession() {  
	}  
	  
	public void ejbActivate() throws EJBException, RemoteException {  
		super.ejbActivate();
	}  
	  
	public void ejbPassivate() throws EJBException, RemoteException {  
		super.ejbPassivate();
	}  
	  
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {  
		super.setSessionContext(ctx);
	}  
	  
	public void unsetSessionContext() {  
	  
	}  
	  
	public void ejbRemove() throws EJBException, RemoteException {  
		super.ejbRemove();
	}


}
