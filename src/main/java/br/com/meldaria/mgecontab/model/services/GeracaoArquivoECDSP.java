package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote view of the ECD service. Each method reads its parameters from the request body and
 * writes its results to the response body.
 */
public abstract interface GeracaoArquivoECDSP extends EJBObject {
  public abstract void gerarArquivo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void visualizarRelatorio(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

  public abstract void visualizarRelatorioDebitoCredito(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  public abstract void gravaUltimaPagina(ServiceContext paramServiceContext) throws Exception, RemoteException;
  
  public abstract void getUltimaPagina(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
