/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.meldaria.mgecontab.model.ecd.sql;

public class LoaderECD {
}
