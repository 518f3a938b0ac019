// Stand-in for the ERP host's temp-file cleaning job: the registry of the session files it
// removes later, by the session key they were stored under.
package br.com.meldaria.modelcore.facades;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.meldaria.util.SessionFile;

public class LimpadorArquivosTemporariosJobBean {

	public static class TempFileUtil {

		private static final Map<String, SessionFile> FILES = new ConcurrentHashMap<String, SessionFile>();

		public static void addFile(String key, SessionFile file) {
			FILES.put(key, file);
		}
	}
}
