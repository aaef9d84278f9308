// Stand-in for the platform's collection of data objects (kd.bos.dataentity.entity.DynamicObjectCollection).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;
	private final MainEntityType type;

	public DynamicObjectCollection() {
		this.type = null;
	}

	public DynamicObjectCollection(MainEntityType type) {
		this.type = type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
