/*
 * Remote EJB interface with three operations whose signatures match the public methods of
 * PlanoDeContasECDSPBean. Each call receives its parameters and returns its result through the
 * ServiceContext.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PlanoDeContasECDSP extends EJBObject {
	public void getSaldos(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void importarPlanoDeConta(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void excluirPlanoContaImportado(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
