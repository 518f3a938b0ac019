package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface implemented by PlanoDeContasECDSPBean. Each operation reads a params element
 * from the request.
 */
public abstract interface PlanoDeContasECDSP extends EJBObject {
	public abstract void getSaldos(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public abstract void importarPlanoDeConta(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public abstract void excluirPlanoContaImportado(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
