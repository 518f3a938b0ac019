/*
 * EJB home for the import-status service: it declares the component and global JNDI names used for
 * lookup and a create() that returns its remote interface.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BackgroundProcessImportacaoDeLoteSPHome extends EJBHome {  
	public static final String COMP_NAME="java:comp/env/ejb/BackgroundProcessImportacaoDeLoteSP";  
	public static final String JNDI_NAME="br/com/meldaria/mgecontab/model/services/BackgroundProcessImportacaoDeLoteSP";

    public BackgroundProcessImportacaoDeLoteSP create() throws CreateException, RemoteException;  
}
