// Stand-in for the ERP host's DadosNomeArquivoECF: reads the table key, year and version from the
// name of an ECF dynamic/referential table file, <prefix_><KEY>_<ANO>_<VERSAO>[.ext], e.g.
// SPEDECF_DINAMICA_M300_A_2023_3.txt or P150_2023_1.txt (KEY = register plus an optional _X suffix).
package com.meldaria.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DadosNomeArquivoECF {

	private static final Pattern NOME = Pattern.compile("([A-Z]\\d{3}(?:_[A-Z])?)_(\\d{4})_(\\d{1,9})(?:\\.[^.]*)?$");

	private String key;
	private int ano;
	private int versao;

	/** A null or unreadable name leaves the key null and year and version 0. */
	public DadosNomeArquivoECF(String nomeArquivo) {
		Matcher m = nomeArquivo == null ? null : NOME.matcher(nomeArquivo.trim());
		if (m != null && m.find()) {
			key = m.group(1);
			ano = Integer.parseInt(m.group(2));
			versao = Integer.parseInt(m.group(3));
		}
	}

	public String getKey() {
		return key;
	}

	public int getAno() {
		return ano;
	}

	public int getVersao() {
		return versao;
	}
}
