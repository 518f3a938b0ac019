/*
 * Remote interface for the three TesteSPBean operations; each takes the ServiceContext whose
 * request and response body the bean works with.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TesteSP extends EJBObject {
	
	void testeServico(ServiceContext ctx) throws Exception, RemoteException;
	
	void servicoTransacional(ServiceContext ctx) throws Exception, RemoteException;
	
	void proximoNumeroLancamento(ServiceContext ctx) throws Exception, RemoteException;

}
