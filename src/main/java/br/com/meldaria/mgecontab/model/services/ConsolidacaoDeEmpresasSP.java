/*
 * Remote interface of the company consolidation service: consolidar builds or refreshes a target
 * company's consolidated data, and existeEmpDestino checks whether that target may be used.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConsolidacaoDeEmpresasSP extends EJBObject {
	
	public void consolidar(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void existeEmpDestino(ServiceContext ctx) throws Exception, RemoteException;

}
