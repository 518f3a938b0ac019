/*
 * Home interface for ImportacaoDeLoteSP: create() returns the remote interface, and JNDI_NAME and
 * COMP_NAME give its global and component lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoDeLoteSPHome extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/ImportacaoDeLoteSP";
    public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoDeLoteSP";

    public ImportacaoDeLoteSP create() throws CreateException, RemoteException;
}
