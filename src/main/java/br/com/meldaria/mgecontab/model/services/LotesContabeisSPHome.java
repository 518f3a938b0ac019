/*
 * Home interface that creates LotesContabeisSP remote instances. COMP_NAME is the
 * component-environment lookup name and JNDI_NAME is the global binding name.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LotesContabeisSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/LotesContabeisSP";
  public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/LotesContabeisSP";

  public LotesContabeisSP create()
    throws CreateException, RemoteException;
}
