// Stand-in for the ERP host's SWRepositoryUtils: the repository folder, from the setting
// mgecontab.repositorio (default ./data/repositorio).
package br.com.meldaria.modelcore.util;

import java.io.File;

public class SWRepositoryUtils {

	public static File getBaseFolder() {
		File folder = new File(System.getProperty("mgecontab.repositorio", "data/repositorio")).getAbsoluteFile();
		folder.mkdirs();
		return folder;
	}
}
