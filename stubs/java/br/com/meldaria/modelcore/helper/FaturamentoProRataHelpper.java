// Stand-in for the ERP host's FaturamentoProRataHelpper: only its date interval holder is used here.
package br.com.meldaria.modelcore.helper;

import java.sql.Timestamp;

public class FaturamentoProRataHelpper {

	/** A period from dtIni to dtFim. */
	public static class Intervalo {
		public Timestamp dtIni;
		public Timestamp dtFim;
	}
}
