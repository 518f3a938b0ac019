/*
 * Remote EJB view for clients to invoke five operations. Each takes a ServiceContext as its only
 * argument and may also throw RemoteException.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EmpresaContabilidadeSP extends EJBObject {

	public void copiaBlocosDeOutraEmpresa(ServiceContext sc) throws MGEModelException, RemoteException;
	
	/**
	 * Declares plain Exception, so callers must handle any checked exception here, not only
	 * MGEModelException.
	 */
	public void recomposicaoSaldo(ServiceContext sc) throws Exception, RemoteException;
	
	public void copiaBlocosEFBDeOutraEmpresa(ServiceContext sc) throws MGEModelException, RemoteException;
	
	public void salvarAnexo(ServiceContext sc) throws Exception, RemoteException;
	
	public void deletarAnexo(ServiceContext sc) throws Exception, RemoteException;

}
