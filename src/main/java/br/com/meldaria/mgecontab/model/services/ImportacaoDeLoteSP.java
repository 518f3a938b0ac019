/*
 * Remote interface with a single operation, importarLote, which reads its request from a
 * ServiceContext and can throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoDeLoteSP extends EJBObject {
    void importarLote(ServiceContext ctx) throws MGEModelException, RemoteException;
}
