// Stand-in for the ERP host's MGEModelException: the error a service answers with.
package br.com.meldaria.modelcore;

import br.com.meldaria.ws.ServiceCanceledException;

public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Rethrows a model or cancel exception as it is; wraps any other with its message. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		if (e instanceof ServiceCanceledException) {
			throw (ServiceCanceledException) e;
		}
		String msg = e.getMessage() != null ? e.getMessage() : e.toString();
		throw new MGEModelException(msg, e);
	}
}
