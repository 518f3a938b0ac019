/*
 * EJB home for TesteSP: create returns the remote interface, and the constants hold the
 * component-environment and global JNDI names used to look it up.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TesteSPHome extends EJBHome {
	
	static final String COMP_NAME = "java:comp/env/ejb/TesteSP";
    static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/TesteSP";

    public TesteSP create() throws CreateException, RemoteException;

}
