/*
 * Home interface for GeracaoECFSP: create() returns the remote interface, and the two constants
 * give its global and component lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeracaoECFSPHome extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/GeracaoECFSP";
    public static final String COMP_NAME = "java:comp/env/ejb/GeracaoECFSP";

    public GeracaoECFSP create() throws CreateException, RemoteException;
}
