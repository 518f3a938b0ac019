// Stand-in for the ERP host's JapeFactory: hands out the data-access wrapper of an entity.
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class JapeFactory {

	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(EntityFacadeFactory.getDWFFacade(), entityName);
	}
}
