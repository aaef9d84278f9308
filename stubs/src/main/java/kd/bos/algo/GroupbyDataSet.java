// Stand-in for the platform's group-by builder (kd.bos.algo.GroupbyDataSet): keys and sums.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {

	private final DataSet source;
	private final String[] keys;
	private final List<String> sums = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = keys;
	}

	public GroupbyDataSet sum(String field) {
		sums.add(field);
		return this;
	}

	public DataSet finish() {
		StringBuilder cols = new StringBuilder();
		StringBuilder group = new StringBuilder();
		List<String> names = new ArrayList<>();
		for (String key : keys) {
			String col = source.column("d", key);
			cols.append(cols.length() == 0 ? "" : ", ").append(col);
			group.append(group.length() == 0 ? "" : ", ").append(col);
			names.add(key.toLowerCase());
		}
		for (String sum : sums) {
			cols.append(", SUM(").append(source.column("d", sum)).append(") AS ").append(kd.bos.orm.impl.Sql.quoteName(sum));
			names.add(sum.toLowerCase());
		}
		return new DataSet("SELECT " + cols + " FROM (" + source.sql + ") d GROUP BY " + group, names.toArray(new String[0]));
	}
}
