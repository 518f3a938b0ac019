/*
 * Home interface through which clients get the ConfiguradorBlocoRegistroSP remote session:
 * JNDI_NAME is the global lookup name, COMP_NAME is the component-environment reference, and
 * create() returns a new remote instance.
 */
package br.com.meldaria.mgecontab.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguradorBlocoRegistroSPHome extends EJBHome
{
	public static final String JNDI_NAME = "br/com/meldaria/mgecontab/model/services/ConfiguradorBlocoRegistroSP";
	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguradorBlocoRegistroSP";
	
	public ConfiguradorBlocoRegistroSP create() throws CreateException,
			RemoteException;
}
