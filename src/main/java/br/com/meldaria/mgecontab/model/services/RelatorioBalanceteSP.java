/*
 * Remote EJB interface with a single geraBalancete operation that reads its request from, and
 * writes its reply to, a ServiceContext.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioBalanceteSP extends EJBObject {
	void geraBalancete(ServiceContext ctx) throws Exception, RemoteException;
}
