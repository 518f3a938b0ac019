/*
 * Home interface whose create() returns RelatorioBalanceteSP remote objects; JNDI_NAME is the
 * global lookup name and COMP_NAME the component-environment reference.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelatorioBalanceteSPHome extends EJBHome {
	
	String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/RelatorioBalanceteSP";
	
	String COMP_NAME = "java:comp/env/ejb/RelatorioBalanceteSP";

	RelatorioBalanceteSP create() throws CreateException, RemoteException;
	
}
