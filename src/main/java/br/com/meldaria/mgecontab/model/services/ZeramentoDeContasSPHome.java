/*
 * EJB home for ZeramentoDeContasSP: create returns the remote interface, and the constants give
 * its component-environment and global JNDI lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ZeramentoDeContasSPHome extends EJBHome {
	
	static final String COMP_NAME = "java:comp/env/ejb/ZeramentoDeContasSP";
	static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/ZeramentoDeContasSP";
		
	public ZeramentoDeContasSP create() throws CreateException, RemoteException;

}
