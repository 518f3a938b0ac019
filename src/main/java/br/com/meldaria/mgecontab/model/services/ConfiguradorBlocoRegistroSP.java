package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Regras de configuracao dos arquivos texto
 * 
 * 
 * Chave primária composta por:
 * 
 * CODEMP - Inteiro - Obr
 * BLOCO - Texto - Obr
 * REGISTRO - Numerico - Obr
 * CODIGO - Texto
 * 
 * 
 */
public interface ConfiguradorBlocoRegistroSP extends EJBObject
{
	public void adicionarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void removerArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void validarSql(ServiceContext ctx) throws MGEModelException, RemoteException;	
}
