// Stand-in for the platform's join builder (kd.bos.algo.JoinDataSet): on(left, right) pairs, then the selected fields;
// a name resolves to the side that has it, left first (right first in the right-hand list).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.impl.Sql;

public class JoinDataSet {

	private final DataSet left;
	private final DataSet right;
	private final String kind;
	private final StringBuilder on = new StringBuilder();
	private final StringBuilder select = new StringBuilder();
	private final List<String> names = new ArrayList<>();

	JoinDataSet(DataSet left, DataSet right, String kind) {
		this.left = left;
		this.right = right;
		this.kind = kind;
	}

	public JoinDataSet on(String leftField, String rightField) {
		on.append(on.length() == 0 ? "" : " AND ").append(left.column("l", leftField)).append(" = ")
				.append(right.column("r", rightField));
		return this;
	}

	private String column(String name, boolean rightFirst) {
		if (rightFirst ? !right.has(name) && left.has(name) : left.has(name)) {
			return left.column("l", name);
		}
		return right.column("r", name);
	}

	private void add(String[] items, boolean rightFirst) {
		for (Sql.Item item : Sql.items(items)) {
			select.append(select.length() == 0 ? "" : ", ").append(Sql.translate(item.expr, n -> column(n, rightFirst)))
					.append(" AS ").append(Sql.quoteName(item.name));
			names.add(item.name);
		}
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		add(leftFields, false);
		add(rightFields, true);
		return this;
	}

	public JoinDataSet select(String[] fields) {
		add(fields, false);
		return this;
	}

	public DataSet finish() {
		return new DataSet("SELECT " + select + " FROM (" + left.sql + ") l " + kind + " (" + right.sql + ") r ON " + on,
				names.toArray(new String[0]));
	}
}
