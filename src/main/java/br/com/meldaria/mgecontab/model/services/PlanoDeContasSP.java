package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB interface obtained through PlanoDeContasSPHome.create(). All operations return void,
 * so any result must be written into the ServiceContext. Failures surface as MGEModelException or
 * RemoteException.
 */
public abstract interface PlanoDeContasSP extends EJBObject {
  public abstract void findEmpresasComMesmaMascara(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void copiarPlanoDeContas(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getSaldos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void atualizaLancamentos(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void atualizarTabelasECF(ServiceContext ctx) throws MGEModelException, RemoteException;

  public abstract void getInfoAtualizacao(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;

  public abstract void getNextContaContabil(ServiceContext paramServiceContext)
    throws MGEModelException, RemoteException;
}
