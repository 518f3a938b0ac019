package br.com.meldaria.mgecontab.model.importacao;

public interface TipoArquivo {

	/**
	 * ARQUIVO TEXTO NO FORMATO PEDIDO DO LAYOUT
	 */
	public static final String ARQUIVO_TXT = "T";
	/**
	 * ARQUIVO TEXTO SEPARADO POR DELIMITADOR
	 */
	public static final String ARQUIVO_TXT_COM_DELIMITADOR = "D";
	/**
	 * ARQUIVO XML
	 */
	public static final String ARQUIVO_XML = "X"; 
}
