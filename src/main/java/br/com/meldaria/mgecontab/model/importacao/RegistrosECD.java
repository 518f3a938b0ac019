/*
 * Loads the column layouts of six ECD record types, each from a pipe-delimited text resource
 * chosen by version. The constructor reads every layout up front, so a missing or malformed
 * resource fails construction; afterwards the getters return the filled maps, keyed by the first
 * field of each line with the integer from the second.
 */
package br.com.meldaria.mgecontab.model.importacao;

import br.com.meldaria.mgecontab.model.importacao.layout.LoaderLayout;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class RegistrosECD {

	private Map<String, Integer> colunasReg0000 = new HashMap<String, Integer>();
	private Map<String, Integer> colunasRegI050 = new HashMap<String, Integer>();
	private Map<String, Integer> colunasRegI150 = new HashMap<String, Integer>();
	private Map<String, Integer> colunasRegI155 = new HashMap<String, Integer>();
	private Map<String, Integer> colunasRegI200 = new HashMap<String, Integer>();
	private Map<String, Integer> colunasRegI250 = new HashMap<String, Integer>();

	private final String ARQ_REG_0000 = "LayoutReg0000";
	private final String ARQ_I050 = "LayoutRegI050";
	private final String ARQ_I150 = "LayoutRegI150";
	private final String ARQ_I155 = "LayoutRegI155";
	private final String ARQ_I200 = "LayoutRegI200";
	private final String ARQ_I250 = "LayoutRegI250";

	private final String EXTENSAO = ".txt";

	/**
	 * Prefix to which the constructor appends the version; the dots are stripped only when
	 * building resource names.
	 */
	private String versao = "V";
	
	public RegistrosECD(String versao) throws Exception {
		this.versao += versao;

		startLayout(ARQ_REG_0000, colunasReg0000);
		startLayout(ARQ_I050, colunasRegI050);
		startLayout(ARQ_I150, colunasRegI150);
		startLayout(ARQ_I155, colunasRegI155);
		startLayout(ARQ_I200, colunasRegI200);
		startLayout(ARQ_I250, colunasRegI250);
	}

	private void startLayout(String arq, Map<String, Integer> colunas) throws Exception {
		BufferedReader reader = null;
		String[] campo;
		try {
			//lendo o arquivo de layout dos registros do arquivo ECD
			String nameFilePad = getPathNameFile(arq);
            // The name has no leading slash, so it resolves relative to LoaderLayout's package;
            // e.g. LayoutRegI050 with version "3.00" opens LayoutRegI050V300.txt.
            InputStream inStream = LoaderLayout.class.getResourceAsStream(nameFilePad);

            // getResourceAsStream returns null instead of throwing, so the absent resource is
            // reported here.
            if (inStream == null) {
                throw new IllegalArgumentException("Arquivo de layout '" + nameFilePad + "' não encontrado! ");
            }

            reader = new BufferedReader(new InputStreamReader(inStream));

			if (reader != null) {
				String fileLine = null;
				while ((fileLine = reader.readLine()) != null) {
					// split takes a regex, so the pipe is escaped; a line "COD|2" stores COD
					// mapped to 2, and a repeated key keeps its last line's number.
					campo = fileLine.split("\\|");
					if (StringUtils.isNotEmpty(campo)) {
						colunas.put(campo[0], Integer.valueOf(campo[1]));
					}
				}
			}
		} catch (FileNotFoundException e) {
			throw new Exception("Não foi possível carregar o arquivo especificado.");
		} finally {
			// Closing the reader also closes the underlying resource stream, including after a
			// parse error.
			if (reader != null) {
				reader.close();
			}
		}
	}

	private String getPathNameFile(String nameBase) {
		return nameBase + this.versao.replace(".", "") + EXTENSAO;
	}

	public Map<String, Integer> getColunasReg0000() {
		return colunasReg0000;
	}

	public Map<String, Integer> getColunasRegI050() {
		return colunasRegI050;
	}

	public Map<String, Integer> getColunasRegI150() {
		return colunasRegI150;
	}

	public Map<String, Integer> getColunasRegI155() {
		return colunasRegI155;
	}

	public Map<String, Integer> getColunasRegI200() {
		return colunasRegI200;
	}

	public Map<String, Integer> getColunasRegI250() {
		return colunasRegI250;
	}
}
