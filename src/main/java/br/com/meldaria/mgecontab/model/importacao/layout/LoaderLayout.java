/*
 * Empty class; RegistrosECD resolves its layout resources relative to this package.
 */
package br.com.meldaria.mgecontab.model.importacao.layout;

public class LoaderLayout {
}
