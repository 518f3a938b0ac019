/*
 * Home interface for the GeracaoArquivoECDSP bean: create() returns its remote interface, and
 * JNDI_NAME and COMP_NAME give the global and java:comp/env lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GeracaoArquivoECDSPHome extends EJBHome {
    public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/GeracaoArquivoECDSP";
    public static final String COMP_NAME = "java:comp/env/ejb/GeracaoArquivoECDSP";

    public GeracaoArquivoECDSP create() throws CreateException, RemoteException;
}
