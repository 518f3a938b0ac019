/*
 * Remote interface of the ECD session bean. Each method takes a ServiceContext and returns
 * nothing; results go into the context's response body. The two page-number methods declare plain
 * Exception where the others declare MGEModelException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeracaoArquivoECDSP extends EJBObject {
  public void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

  public void visualizarRelatorioDebitoCredito(ServiceContext ctx) throws MGEModelException, RemoteException;
  
  public void gravaUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;
  
  public void getUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;
}
