// Stand-in for the platform's query service (kd.bos.servicehelper.QueryServiceHelper): ORM queries run as SQL.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query(entity, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<String> names = new ArrayList<>();
		String sql = new OrmQuery(entity).select(selectFields, filters, orderBy, names);
		DynamicObjectCollection rows = new DynamicObjectCollection();
		for (Map<String, Object> r : DB.query(sql)) {
			DynamicObject row = new DynamicObject();
			row.values().putAll(r);
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<String> names = new ArrayList<>();
		String sql = new OrmQuery(entity).select(selectFields, filters, orderBy, names);
		return new DataSet(sql, names.toArray(new String[0]));
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> r : DB.query(new OrmQuery(entity).selectIds(filters, orderBy))) {
			if (limit >= 0 && ids.size() >= limit) {
				break;
			}
			ids.add(((Number) r.get("id")).longValue());
		}
		return ids;
	}
}
