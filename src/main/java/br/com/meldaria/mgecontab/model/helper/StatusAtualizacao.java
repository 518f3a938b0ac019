package br.com.meldaria.mgecontab.model.helper;

import java.io.Serializable;

/**
 * Interface com os status possíveis da atualização das tabelas.
 */
public interface StatusAtualizacao extends Serializable {	
	
	/** Atualização das tabelas não está em execução*/
	public static final String AGUARDANDO_EXECUCAO = "A";
	
	/** Indica que as tabelas estão sendo atualizadas no momento. */
	public static final String EM_EXECUCAO = "E";
}
