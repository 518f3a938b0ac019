/*
 * Holds the ECF and ECD process names as public string constants; nothing here computes or checks
 * them.
 */
package br.com.meldaria.mgecontab.model.helper;

public class ProcessConstants {
	
	//Processos
	//Processos contabilidade ECF
	public static final String ECF = "ECF";
	public static final String IMPORTACAO_LOTE = "ImportacaoLote";
	
	//Processos contabilidade ECD
	public static final String ECD = "ECD";
	/**
	 * Its value differs from IMPORTACAO_LOTE only by the ECD suffix.
	 */
	public static final String IMPORTACAO_LOTE_ECD = "ImportacaoLoteECD";
	public static final String IMPORTACAO_PLANO_CONTA_ECD = "ImportacaoPlanoContaECD";
	
}
