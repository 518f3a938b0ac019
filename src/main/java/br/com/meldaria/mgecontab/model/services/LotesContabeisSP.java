/*
 * Remote EJB business interface with five batch operations, each reading its input from a
 * ServiceContext and writing its result there. Each one declares MGEModelException and
 * RemoteException. Clients obtain an instance through LotesContabeisSPHome.create.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LotesContabeisSP extends EJBObject {
  public void alterarSituacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void excluirLancamentosLote(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void processarFechamentoMes(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void resolvePKMovBancario(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void copiarLote(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
