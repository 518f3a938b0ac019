/*
 * Remote interface of ZeramentoDeContasSPBean. processarResultado reports failure only as
 * MGEModelException, while findContaResultado and validateCtPrejLuc may throw any Exception.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ZeramentoDeContasSP extends EJBObject {

	void processarResultado(ServiceContext ctx) throws MGEModelException, RemoteException;

	void findContaResultado(ServiceContext ctx) throws Exception, RemoteException;

	void validateCtPrejLuc(ServiceContext ctx) throws Exception, RemoteException;

}
