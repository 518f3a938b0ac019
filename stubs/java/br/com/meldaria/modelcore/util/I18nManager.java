// Stand-in for the ERP host's I18nManager: the text of a resource key, looked up in the bundle
// I18nManager.properties next to this class; a key it does not hold answers the default value.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class I18nManager {

	private static final I18nManager INSTANCE = new I18nManager();

	public static class ResourceI18n {
		private String resourceKey;
		private String defaultValue;

		public String getResourceKey() {
			return resourceKey;
		}

		public void setResourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	public static I18nManager getInstance() {
		return INSTANCE;
	}

	public String getDescricao(JdbcWrapper jdbc, ResourceI18n resource) {
		String text = I18nServerSideBundle.getString(resource.getResourceKey(), I18nManager.class);
		return text.equals(resource.getResourceKey()) && resource.getDefaultValue() != null ? resource.getDefaultValue() : text;
	}
}
