/*
 * Home interface for ImportacaoDeLotesECDSP: create() returns the remote interface, and the two
 * constants give its global and java:comp/env lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoDeLotesECDSPHome extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/ImportacaoDeLotesECDSP";
    public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoDeLotesECDSP";

    public ImportacaoDeLotesECDSP create() throws CreateException, RemoteException;
}
