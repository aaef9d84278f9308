// Stand-in for the platform's data set (kd.bos.algo.DataSet): a lazily composed SQL query; iterating runs it once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.orm.impl.Sql;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

	final String sql;
	final String[] fields;
	private Iterator<Row> rows;

	public DataSet(String sql, String[] fields) {
		this.sql = sql;
		this.fields = fields;
	}

	/** A field of this data set as an SQL column of the alias. */
	String column(String alias, String name) {
		String key = name.toLowerCase();
		if (!Arrays.asList(fields).contains(key)) {
			throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(fields));
		}
		return alias + "." + Sql.quoteName(key);
	}

	boolean has(String name) {
		return Arrays.asList(fields).contains(name.toLowerCase());
	}

	private DataSet wrap(String select, String rest, String[] names) {
		return new DataSet("SELECT " + select + " FROM (" + sql + ") d" + rest, names);
	}

	private Iterator<Row> rows() {
		if (rows == null) {
			List<Row> list = new ArrayList<>();
			for (Map<String, Object> r : DB.query(sql)) {
				list.add(new Row(r));
			}
			rows = list.iterator();
		}
		return rows;
	}

	@Override
	public boolean hasNext() {
		return rows().hasNext();
	}

	@Override
	public Row next() {
		return rows().next();
	}

	@Override
	public Iterator<Row> iterator() {
		return rows();
	}

	public DataSet copy() {
		return new DataSet(sql, fields);
	}

	public boolean isEmpty() {
		return DB.query("SELECT 1 FROM (" + sql + ") d LIMIT 1").isEmpty();
	}

	@Override
	public void close() {
		rows = null;
	}

	public RowMeta getRowMeta() {
		return new RowMeta(fields);
	}

	public DataSet filter(String expr) {
		return wrap("*", " WHERE " + Sql.translate(expr, n -> column("d", n)), fields);
	}

	public DataSet select(String items) {
		return select(new String[] {items});
	}

	public DataSet select(String[] items) {
		List<String> names = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (Sql.Item item : Sql.items(items)) {
			sb.append(sb.length() == 0 ? "" : ", ").append(Sql.translate(item.expr, n -> column("d", n))).append(" AS ")
					.append(Sql.quoteName(item.name));
			names.add(item.name);
		}
		return wrap(sb.toString(), "", names.toArray(new String[0]));
	}

	public DataSet addFields(String[] exprs, String[] names) {
		List<String> all = new ArrayList<>(Arrays.asList(fields));
		StringBuilder sb = new StringBuilder("d.*");
		for (int i = 0; i < exprs.length; i++) {
			sb.append(", ").append(Sql.translate(exprs[i], n -> column("d", n))).append(" AS ").append(Sql.quoteName(names[i]));
			all.add(names[i].toLowerCase());
		}
		return wrap(sb.toString(), "", all.toArray(new String[0]));
	}

	public DataSet removeFields(String... names) {
		List<String> keep = new ArrayList<>(Arrays.asList(fields));
		for (String name : names) {
			keep.remove(name.toLowerCase());
		}
		return select(keep.toArray(new String[0]));
	}

	public DataSet union(DataSet other) {
		return new DataSet("(" + sql + ") UNION ALL (" + other.sql + ")", fields);
	}

	public DataSet distinct() {
		return wrap("DISTINCT *", "", fields);
	}

	public DataSet orderBy(String[] items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			String[] parts = item.trim().split("\\s+");
			sb.append(sb.length() == 0 ? "" : ", ").append(column("d", parts[0])).append(parts.length > 1 ? " " + parts[1] : "");
		}
		return wrap("*", " ORDER BY " + sb, fields);
	}

	public GroupbyDataSet groupBy(String[] keys) {
		return new GroupbyDataSet(this, keys);
	}

	public JoinDataSet leftJoin(DataSet right) {
		return new JoinDataSet(this, right, "LEFT JOIN");
	}

	public JoinDataSet fullJoin(DataSet right) {
		return new JoinDataSet(this, right, "FULL JOIN");
	}
}
