/*
 * Declares a public class with no fields or methods of its own.
 */
package br.com.meldaria.mgecontab.model.helper.sql;

public class LoaderHelper {

}
