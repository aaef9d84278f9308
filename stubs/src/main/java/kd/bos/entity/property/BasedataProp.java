// Stand-in for the platform's base-data reference property (kd.bos.entity.property.BasedataProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp implements IDataEntityProperty {

	private final String name;
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		this.name = name;
		this.baseEntityId = baseEntityId;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
