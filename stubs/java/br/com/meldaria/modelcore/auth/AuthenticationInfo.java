// Stand-in for the ERP host's AuthenticationInfo: the logged-in user of the current thread
// (background threads inherit the user that queued them).
package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;

public class AuthenticationInfo {

	private static final InheritableThreadLocal<AuthenticationInfo> CURRENT = new InheritableThreadLocal<AuthenticationInfo>();

	private final BigDecimal userID;
	private final String name;

	public AuthenticationInfo(BigDecimal userID, String name) {
		this.userID = userID;
		this.name = name;
	}

	public static AuthenticationInfo getCurrent() {
		return CURRENT.get();
	}

	public static void setCurrent(AuthenticationInfo info) {
		CURRENT.set(info);
	}

	public BigDecimal getUserID() {
		return userID;
	}

	public String getName() {
		return name;
	}
}
