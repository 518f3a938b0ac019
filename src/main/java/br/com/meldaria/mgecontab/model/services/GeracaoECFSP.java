/*
 * Remote interface with a single operation, gerarArquivo, which takes its input from a
 * ServiceContext and can throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeracaoECFSP extends EJBObject {
    void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
