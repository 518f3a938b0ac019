/*
 * EJB home for the EmpresaContabilidadeSP session bean: create() returns a remote instance, and
 * the two constants are its lookup names in the component environment and in the global JNDI tree.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EmpresaContabilidadeSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/EmpresaContabilidadeSP";
  public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/EmpresaContabilidadeSP";

  EmpresaContabilidadeSP create() throws CreateException, RemoteException;
}
