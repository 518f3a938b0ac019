// Stand-in for the ERP host's JapeWrapper: reads of one entity through the entity facade.
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

public class JapeWrapper {

	private final EntityFacade facade;
	private final String entityName;

	public JapeWrapper(EntityFacade facade, String entityName) {
		this.facade = facade;
		this.entityName = entityName;
	}

	/** The row of the key, or null when there is none. */
	public DynamicVO findByPK(Object[] pk) throws Exception {
		return facade.findByPrimaryKeyOrNull(entityName, pk);
	}
}
