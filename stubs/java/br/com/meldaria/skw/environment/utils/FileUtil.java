// Stand-in for the ERP host's FileUtil: extracts a zip archive into a folder.
package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

	/** Creates dir if needed and writes every entry under it, keeping the entry paths. */
	public static void unzip(ZipFile zip, File dir) throws IOException {
		dir.mkdirs();
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File target = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			target.getParentFile().mkdirs();
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
