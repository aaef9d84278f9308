// Stand-in for the platform's entity metadata (kd.bos.entity.MainEntityType), read from metadata/<entity>.json on the
// class path on first use; its tables are created then. One class serves the bill, its entries and sub-entries.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;

public class MainEntityType {

	public static final String[] SIMPLE_TYPES = {"text", "decimal", "long", "int", "boolean", "date"};
	private static final String[] SQL_TYPES = {"varchar", "numeric(23,10)", "bigint", "integer", "boolean", "timestamp"};
	private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

	private final String name;
	private final String table;
	/** 0 bill, 1 entry, 2 sub-entry */
	private final int level;
	private final MainEntityType parent;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Map<String, MainEntityType> entries = new LinkedHashMap<>();

	private MainEntityType(String name, JSONObject json, int level, MainEntityType parent) {
		this.name = name;
		this.level = level;
		this.parent = parent;
		this.table = json.getString("table");
		JSONObject f = json.getJSONObject("fields");
		if (f != null) {
			f.forEach((k, v) -> fields.put(k.toLowerCase(), v.toString().toLowerCase()));
		}
		JSONObject e = json.getJSONObject("entries");
		if (e != null) {
			e.forEach((k, v) -> entries.put(k.toLowerCase(), new MainEntityType(k.toLowerCase(), (JSONObject) v, level + 1, this)));
		}
	}

	public static MainEntityType get(String entity) {
		String key = entity.toLowerCase();
		MainEntityType type = CACHE.get(key);
		if (type == null) {
			synchronized (CACHE) {
				type = CACHE.get(key);
				if (type == null) {
					try (InputStream in = MainEntityType.class.getResourceAsStream("/metadata/" + key + ".json")) {
						if (in == null) {
							throw new IllegalArgumentException("no metadata for entity " + entity);
						}
						type = new MainEntityType(key, JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8)), 0, null);
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
					type.createTables();
					CACHE.put(key, type);
				}
			}
		}
		return type;
	}

	private void createTables() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(getIdColumn()).append(" bigint PRIMARY KEY");
		if (level > 0) {
			sql.append(", ").append(getParentColumn()).append(" bigint, fseq integer");
		}
		for (Map.Entry<String, String> f : fields.entrySet()) {
			sql.append(", f").append(f.getKey()).append(' ').append(sqlType(f.getValue()));
		}
		DB.execute(null, sql.append(')').toString());
		entries.values().forEach(MainEntityType::createTables);
	}

	private static String sqlType(String type) {
		for (int i = 0; i < SIMPLE_TYPES.length; i++) {
			if (SIMPLE_TYPES[i].equals(type)) {
				return SQL_TYPES[i];
			}
		}
		return "bigint";
	}

	public String getName() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public int getLevel() {
		return level;
	}

	public MainEntityType getParent() {
		return parent;
	}

	public String getIdColumn() {
		return level == 0 ? "fid" : level == 1 ? "fentryid" : "fdetailid";
	}

	/** The column of an entry row that holds its parent's id. */
	public String getParentColumn() {
		return level == 1 ? "fid" : "fentryid";
	}

	public Map<String, String> getFields() {
		return fields;
	}

	public Map<String, MainEntityType> getEntries() {
		return entries;
	}

	/** The field's type: a simple type, or the name of the referenced entity; null when there is no such field. */
	public String getFieldType(String field) {
		return fields.get(field.toLowerCase());
	}

	public static boolean isReference(String type) {
		for (String t : SIMPLE_TYPES) {
			if (t.equals(type)) {
				return false;
			}
		}
		return type != null;
	}

	/** An entry or sub-entry of this type by name, searching one level deeper too. */
	public MainEntityType findEntry(String entry) {
		String key = entry.toLowerCase();
		if (entries.containsKey(key)) {
			return entries.get(key);
		}
		for (MainEntityType e : entries.values()) {
			if (e.entries.containsKey(key)) {
				return e.entries.get(key);
			}
		}
		return null;
	}

	public IDataEntityProperty getProperty(String name) {
		String type = getFieldType(name);
		if (type == null) {
			return null;
		}
		return isReference(type) ? new BasedataProp() : new IDataEntityProperty() {
		};
	}
}
