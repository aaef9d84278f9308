// Stand-in for the platform's data object (kd.bos.dataentity.entity.DynamicObject): a bill, an entry row or a plain
// query row. References hold the referenced object, loaded from the database when a field other than its id is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

	private final MainEntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	/** A referenced object of which only the id is known yet. */
	private boolean unloaded;

	/** A plain row without metadata (query results). */
	public DynamicObject() {
		this.type = null;
	}

	/** A new object of the bill, entry or sub-entry type, with its defaults. */
	public DynamicObject(MainEntityType type) {
		this.type = type;
		values.put("id", 0L);
		if (type.getLevel() > 0) {
			values.put("seq", 0);
		}
		for (Map.Entry<String, String> f : type.getFields().entrySet()) {
			values.put(f.getKey(), defaultValue(f.getValue()));
		}
		for (Map.Entry<String, MainEntityType> e : type.getEntries().entrySet()) {
			values.put(e.getKey(), new DynamicObjectCollection(e.getValue()));
		}
	}

	private static Object defaultValue(String type) {
		switch (type) {
			case "decimal":
				return BigDecimal.ZERO;
			case "long":
				return 0L;
			case "int":
				return 0;
			case "boolean":
				return Boolean.FALSE;
			case "text":
				return "";
			default:
				return null;
		}
	}

	public MainEntityType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	public Map<String, Object> values() {
		return values;
	}

	private String fieldType(String key) {
		if (type == null || "id".equals(key) || "seq".equals(key) && type.getLevel() > 0) {
			return null;
		}
		String t = type.getFieldType(key);
		if (t == null && !type.getEntries().containsKey(key)) {
			throw new IllegalArgumentException("no field " + key + " in " + type.getName());
		}
		return t;
	}

	public Object get(String name) {
		String key = name.toLowerCase();
		if (type == null && values.containsKey(key)) {
			return values.get(key);
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			Object head = get(key.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		String ftype = fieldType(key);
		if (unloaded && !"id".equals(key)) {
			DynamicObject loaded = BusinessDataServiceHelper.loadSingle(getPkValue(), type.getName());
			if (loaded != null) {
				values.putAll(loaded.values);
			}
			unloaded = false;
		}
		Object v = values.get(key);
		if (v instanceof Long && MainEntityType.isReference(ftype)) {
			DynamicObject ref = new DynamicObject(MainEntityType.get(ftype));
			ref.values.put("id", v);
			ref.unloaded = true;
			values.put(key, ref);
			return ref;
		}
		return v;
	}

	public void set(String name, Object value) {
		String key = name.toLowerCase();
		values.put(key, convert(fieldType(key), value, "id".equals(key)));
	}

	private static Object convert(String type, Object v, boolean id) {
		if (v == null) {
			return null;
		}
		if (id) {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
		}
		if (type == null) {
			return v;
		}
		switch (type) {
			case "decimal":
				return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
			case "long":
				return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
			case "int":
				return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
			case "boolean":
				return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0
						: "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
			case "text":
				return v.toString();
			case "date":
				return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(v.toString());
			default:
				if (v instanceof DynamicObject) {
					return v;
				}
				long refId = v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
				return refId == 0 ? null : refId;
		}
	}

	private static Date parseDate(String s) {
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	public long getLong(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).intValue() != 0;
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return (type == null ? "" : type.getName()) + values;
	}
}
