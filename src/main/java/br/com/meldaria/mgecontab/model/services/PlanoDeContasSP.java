/*
 * Remote EJB interface with seven operations. Each takes a ServiceContext that carries the request
 * and receives the response, and each declares MGEModelException and RemoteException. Clients
 * obtain it through PlanoDeContasSPHome.create. Its getSaldos is a separate remote method from
 * PlanoDeContasECDSP.getSaldos, reached through its own home interface.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PlanoDeContasSP extends EJBObject {
  public void findEmpresasComMesmaMascara(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void copiarPlanoDeContas(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void getSaldos(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void atualizaLancamentos(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void atualizarTabelasECF(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void getInfoAtualizacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public void getNextContaContabil(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
