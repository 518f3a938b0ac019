package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB interface obtained through LotesContabeisSPHome.create(). All operations return void,
 * so results reach callers through the ServiceContext and failures through MGEModelException or
 * RemoteException.
 */
public abstract interface LotesContabeisSP extends EJBObject {
  public abstract void alterarSituacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void excluirLancamentosLote(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void processarFechamentoMes(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void resolvePKMovBancario(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarLote(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
