// Stand-in for the ERP host's SPBeanUtils: helpers of the service beans.
package br.com.meldaria.modelcore.util;

import javax.ejb.SessionContext;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

public class SPBeanUtils {

	/** Marks the transaction for rollback, then rethrows as MGEModelException.throwMe does. */
	public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/** Makes ctx the service context of this thread (ServiceContext.getCurrent). */
	public static void setupContext(ServiceContext ctx) {
		ServiceContext.setCurrent(ctx);
	}
}
