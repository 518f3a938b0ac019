/*
 * Remote interface with the single atualizarContas operation, which reports failures as
 * MGEModelException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VinculoContasContabeisExternasSP extends EJBObject {
	
	void atualizarContas(ServiceContext ctx) throws MGEModelException, RemoteException;

}
