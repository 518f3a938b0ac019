// Stand-in for the ERP host's ApplicationProfileManager: the installation profile. The JivaW
// profile is on only when the setting mgecontab.perfil.jivaw is true (general case: off).
package br.com.meldaria.modelcore.profile;

public class ApplicationProfileManager {

	private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

	public static ApplicationProfileManager getInstance() {
		return INSTANCE;
	}

	public boolean isJivaW() {
		return Boolean.getBoolean("mgecontab.perfil.jivaw");
	}
}
