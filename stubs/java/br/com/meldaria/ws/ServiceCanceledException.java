// Stand-in for the ERP host's ServiceCanceledException: a service stops to wait for the user's
// answer to the client events it queued; the transaction rolls back and the events are answered.
package br.com.meldaria.ws;

public class ServiceCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super("Serviço cancelado para confirmação do usuário.");
	}
}
