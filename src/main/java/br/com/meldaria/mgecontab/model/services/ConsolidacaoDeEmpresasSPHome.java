/*
 * Home interface through which clients get the ConsolidacaoDeEmpresasSP remote session: JNDI_NAME
 * is the global lookup name, COMP_NAME is the component-environment reference, and create()
 * returns a new remote instance.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsolidacaoDeEmpresasSPHome extends EJBHome {

	public static final String JNDI_NAME="br/com/meldaria/mgecontab/model/services/ConsolidacaoDeEmpresasSP";	
	public static final String COMP_NAME="java:comp/env/ejb/ConsolidacaoDeEmpresasSP";	
	
	public ConsolidacaoDeEmpresasSP create() throws CreateException, RemoteException;	
}
