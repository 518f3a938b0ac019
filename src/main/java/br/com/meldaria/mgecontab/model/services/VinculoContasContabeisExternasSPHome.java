/*
 * EJB home for VinculoContasContabeisExternasSP: create returns the remote interface, and the
 * constants give its component-environment and global JNDI lookup names.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface VinculoContasContabeisExternasSPHome extends EJBHome {
	
	static final String COMP_NAME = "java:comp/env/ejb/VinculoContasContabeisExternasSP";
	static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/VinculoContasContabeisExternasSP";
		
	public VinculoContasContabeisExternasSP create() throws CreateException, RemoteException;

}
