/*
 * Remote EJB interface that exposes the SQL validation operation of ConfigRazaoAuxiliarECDSPBean
 * to service clients.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfigRazaoAuxiliarECDSP extends EJBObject {
	void validarSql(ServiceContext ctx) throws MGEModelException, RemoteException;
}
