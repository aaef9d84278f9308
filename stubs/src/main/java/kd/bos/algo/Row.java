// Stand-in for the platform's data set row (kd.bos.algo.Row); names are case-insensitive, null stays null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

	private final Map<String, Object> values;

	Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String name) {
		String key = name.toLowerCase();
		if (!values.containsKey(key)) {
			throw new IllegalArgumentException("no field " + name + " in " + values.keySet());
		}
		return values.get(key);
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public Long getLong(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
	}

	public Integer getInteger(String name) {
		Object v = get(name);
		return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	public Boolean getBoolean(String name) {
		Object v = get(name);
		return v == null || v instanceof Boolean ? (Boolean) v : Boolean.valueOf(v.toString());
	}
}
