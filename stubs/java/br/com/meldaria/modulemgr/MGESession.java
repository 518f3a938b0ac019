// Stand-in for the ERP host's MGESession: the module's session is the user's own session here.
package br.com.meldaria.modulemgr;

import javax.servlet.http.HttpSession;

public class MGESession {

	public static HttpSession getSessaoPai(HttpSession session) {
		return session;
	}
}
