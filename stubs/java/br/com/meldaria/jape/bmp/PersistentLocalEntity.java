// Stand-in for the ERP host's PersistentLocalEntity: one entity row, addressed by its key.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistentLocalEntity {

	private final EntityFacade facade;
	private final String entityName;
	private Object[] primaryKey;

	public PersistentLocalEntity(EntityFacade facade, String entityName, Object[] primaryKey) {
		this.facade = facade;
		this.entityName = entityName;
		this.primaryKey = primaryKey;
	}

	public Object[] getPrimaryKey() {
		return primaryKey;
	}

	public EntityVO getValueObject() throws Exception {
		return facade.findEntityByPrimaryKeyAsVO(entityName, primaryKey);
	}

	public void setValueObject(EntityVO vo) throws Exception {
		primaryKey = facade.updateRow(entityName, primaryKey, (DynamicVO) vo);
	}

	public void remove() throws Exception {
		facade.removeEntity(entityName, primaryKey);
	}
}
