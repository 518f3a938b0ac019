/*
 * Declares a public class with no fields, methods or behavior.
 */
package br.com.meldaria.mgecontab.model.ecf.sql;

public class LoaderECF {

}
