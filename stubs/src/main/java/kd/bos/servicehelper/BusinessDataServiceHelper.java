// Stand-in for the platform's business data service (kd.bos.servicehelper.BusinessDataServiceHelper): loads whole
// objects (all fields, entries and sub-entries) from their tables.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.Sql;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(MainEntityType.get(entity));
	}

	/**
	 * selectProps is ignored in this stub, so every field, entry and sub-entry is loaded, while
	 * the platform loads only the listed properties.
	 */
	public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
		return load(QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).toArray(), MainEntityType.get(entity));
	}

	public static DynamicObject[] load(Object[] pks, MainEntityType type) {
		Map<Object, DynamicObject> bills = new LinkedHashMap<>();
		for (DynamicObject bill : read(type, "fid", pks)) {
			bills.put(bill.getPkValue(), bill);
		}
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject bill = bills.get(((Number) pk).longValue());
			if (bill != null) {
				out.add(bill);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	/** Rows of the type whose column is one of the ids, each with its entries read too. */
	private static List<DynamicObject> read(MainEntityType type, String column, Object[] ids) {
		List<DynamicObject> out = new ArrayList<>();
		if (ids.length == 0) {
			return out;
		}
		StringBuilder in = new StringBuilder();
		for (Object id : ids) {
			in.append(in.length() == 0 ? "" : ",").append(Sql.literal(id));
		}
		String sql = "SELECT * FROM " + type.getTable() + " WHERE " + column + " IN (" + in + ")"
				+ (type.getLevel() > 0 ? " ORDER BY fseq" : "");
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		for (Map<String, Object> r : DB.query(sql)) {
			DynamicObject obj = new DynamicObject(type);
			obj.set("id", r.get(type.getIdColumn()));
			if (type.getLevel() > 0) {
				obj.set("seq", r.get("fseq"));
				obj.values().put("#parent", r.get(type.getParentColumn()));
			}
			for (String field : type.getFields().keySet()) {
				obj.set(field, r.get("f" + field));
			}
			byId.put(obj.getPkValue(), obj);
			out.add(obj);
		}
		for (MainEntityType entry : type.getEntries().values()) {
			for (DynamicObject row : read(entry, entry.getParentColumn(), byId.keySet().toArray())) {
				Object parent = row.values().remove("#parent");
				byId.get(((Number) parent).longValue()).getDynamicObjectCollection(entry.getName()).add(row);
			}
		}
		return out;
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		DynamicObject[] objs = load(new Object[] {pk}, MainEntityType.get(entity));
		return objs.length == 0 ? null : objs[0];
	}

	public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, 1);
		return pks.isEmpty() ? null : loadSingle(pks.get(0), entity);
	}

	/**
	 * This stub uses no cache and reads the database on each call, unlike the platform, which
	 * loads from its cache.
	 */
	public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
		return loadSingle(entity, selectProps, filters);
	}
}
