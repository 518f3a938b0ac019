/*
 * Remote EJB interface with getStatusProcess, finalizarProcesso and excluirProcessos; each takes a
 * ServiceContext, returns nothing, and may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BackgroundProcessImportacaoDeLoteSP extends EJBObject {

    void getStatusProcess(ServiceContext ctx) throws MGEModelException, RemoteException;

    void finalizarProcesso(ServiceContext ctx) throws MGEModelException, RemoteException;

    void excluirProcessos(ServiceContext ctx) throws MGEModelException, RemoteException;

}
