/*
 * Remote EJB business interface with five operations, each exchanging its input and output through
 * a ServiceContext. excluirLancamentos declares only MGEModelException, while the other four
 * declare the broad Exception. Clients obtain an instance through LancamentoPartidasSPHome.create.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LancamentoPartidasSP extends EJBObject {
	
	public void salvarPartidas(ServiceContext serviceContext) throws Exception, RemoteException;

	public void excluirLancamentos(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void salvarPartidaDobrada(ServiceContext serviceContext) throws Exception, RemoteException;

	public void duplicarLancamento(ServiceContext serviceContext) throws Exception, RemoteException;

	public void validarLancamentoSequenciaZero(ServiceContext serviceContext) throws Exception, RemoteException;
}
