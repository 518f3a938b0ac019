/*
 * Empty class declaring no fields, constructors or methods.
 */
package br.com.meldaria.mgecontab.model.importacao.sql;

public class LoaderImportacao {
}
