/*
 * Remote EJB interface for the two operations RelatorioRazaoAnaliticoSPBean implements: building
 * the ledger report and reading the company's last diary page.
 */
package br.com.meldaria.mgecontab.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioRazaoAnaliticoSP extends EJBObject {
	void realizaConsulta(ServiceContext ctx) throws Exception, RemoteException;
	void buscaUltimaPaginaDiario(ServiceContext ctx) throws Exception, RemoteException;
}
