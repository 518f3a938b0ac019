// Stand-in for the ERP host's I18nServerSideBundle: messages from the bundle named after an anchor
// class (<anchor package path>/<SimpleName>.properties, UTF-8, on the classpath), formatted with
// MessageFormat when arguments are given; a missing key answers the key.
package br.com.meldaria.modelcore.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class I18nServerSideBundle {

	private static final Map<Class<?>, Properties> BUNDLES = new ConcurrentHashMap<Class<?>, Properties>();

	public static String getString(String key, Class<?> anchor) {
		return getString(key, anchor, null, null);
	}

	public static String getString(String key, Class<?> anchor, Object[] args) {
		return getString(key, anchor, null, args);
	}

	public static String getString(String key, Class<?> anchor, Locale locale, Object[] args) {
		String text = bundle(anchor).getProperty(key);
		if (text == null) {
			return key;
		}
		return args == null ? text : new MessageFormat(text, locale != null ? locale : Locale.getDefault()).format(args);
	}

	private static Properties bundle(Class<?> anchor) {
		return BUNDLES.computeIfAbsent(anchor, c -> {
			Properties props = new Properties();
			String path = c.getName().replace('.', '/') + ".properties";
			ClassLoader loader = c.getClassLoader() != null ? c.getClassLoader() : ClassLoader.getSystemClassLoader();
			try (InputStream in = loader.getResourceAsStream(path)) {
				if (in != null) {
					props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException("Não foi possível ler " + path, e);
			}
			return props;
		});
	}
}
