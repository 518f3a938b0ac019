/*
 * Container-facing session class that adds the SessionBean lifecycle callbacks on top of
 * LotesContabeisSPBean. Activation, passivation, context setting and removal delegate to the
 * superclass. unsetSessionContext and ejbCreate do nothing, so creation adds no state beyond what
 * the superclass holds.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LotesContabeisSPSession extends LotesContabeisSPBean
  implements SessionBean
{
  public void ejbActivate()
    throws EJBException, RemoteException
  {
    super.ejbActivate();
  }

  public void ejbPassivate() throws EJBException, RemoteException {
    super.ejbPassivate();
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
    super.setSessionContext(ctx);
  }
  public void unsetSessionContext() {
  }
  public void ejbRemove() throws EJBException, RemoteException {
    super.ejbRemove(); }

  public void ejbCreate() throws CreateException {
  }
}
