// Stand-in for the platform's save service (kd.bos.servicehelper.operation.SaveServiceHelper): inserts a bill whose id
// is 0 (a new id) or not yet stored, else updates it; its entry and sub-entry rows are written anew.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] objs) {
		try (TXHandle h = TX.required()) {
			for (DynamicObject obj : objs) {
				DB.update(null, "DELETE FROM " + obj.getDataEntityType().getTable() + " WHERE fid = ?",
						new Object[] {obj.getPkValue()});
				write(obj, null);
			}
		}
		return objs;
	}

	public static void update(DynamicObject obj) {
		save(new DynamicObject[] {obj});
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}

	private static void write(DynamicObject obj, Object parentId) {
		MainEntityType type = obj.getDataEntityType();
		if (obj.getLong("id") == 0) {
			obj.set("id", DB.genLongId(type.getTable()));
		}
		List<Object> params = new ArrayList<>();
		StringBuilder cols = new StringBuilder(type.getIdColumn());
		params.add(obj.getPkValue());
		if (type.getLevel() > 0) {
			cols.append(", ").append(type.getParentColumn()).append(", fseq");
			params.add(parentId);
			params.add(obj.values().get("seq"));
		}
		for (Map.Entry<String, String> f : type.getFields().entrySet()) {
			cols.append(", f").append(f.getKey());
			Object v = obj.values().get(f.getKey());
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v == null && MainEntityType.isReference(f.getValue())) {
				v = 0L;
			}
			params.add(v);
		}
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			marks.append(i == 0 ? "?" : ", ?");
		}
		DB.update(null, "INSERT INTO " + type.getTable() + " (" + cols + ") VALUES (" + marks + ")", params.toArray());
		for (MainEntityType entry : type.getEntries().values()) {
			deleteRows(entry, obj.getPkValue());
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getName());
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				if (row.getInt("seq") == 0) {
					row.set("seq", i + 1);
				}
				write(row, obj.getPkValue());
			}
		}
	}

	/** Deletes the rows of an entry (and their sub-entry rows) whose parent is the id. */
	static void deleteRows(MainEntityType entry, Object parentId) {
		for (MainEntityType sub : entry.getEntries().values()) {
			DB.update(null, "DELETE FROM " + sub.getTable() + " WHERE fentryid IN (SELECT fentryid FROM " + entry.getTable()
					+ " WHERE fid = ?)", new Object[] {parentId});
		}
		DB.update(null, "DELETE FROM " + entry.getTable() + " WHERE " + entry.getParentColumn() + " = ?", new Object[] {parentId});
	}
}
