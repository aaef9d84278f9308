// Stand-in for the platform's ORM filter (kd.bos.orm.query.QFilter): "path cp value", with and/or appended in order.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.impl.Sql;

public class QFilter {

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[] {"AND", filter});
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[] {"OR", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	public String toSql(OrmQuery query) {
		String col = query.column(property);
		boolean ref = !"id".equals(query.lastType()) && MainEntityType.isReference(query.lastType());
		StringBuilder sb = new StringBuilder("(");
		if ("in".equals(cp)) {
			List<Object> values = Sql.values(value);
			if (values.isEmpty()) {
				sb.append("1 = 0");
			} else {
				sb.append(col).append(' ').append(cp).append(" (");
				for (int i = 0; i < values.size(); i++) {
					sb.append(i == 0 ? "" : ", ").append(Sql.literal(values.get(i)));
				}
				sb.append(')');
			}
		} else if ("is null".equals(cp)) {
			sb.append(col).append(" IS NULL").append(ref ? " OR " + col + " = 0" : "");
		} else if ("is not null".equals(cp)) {
			sb.append(col).append(" IS NOT NULL").append(ref ? " AND " + col + " <> 0" : "");
		} else {
			sb.append(col).append(' ').append(cp).append(' ').append(Sql.literal(value));
		}
		sb.append(')');
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(((QFilter) nest[1]).toSql(query)).append(')');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value).append(')');
		for (Object[] nest : nests) {
			sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
		}
		return sb.toString();
	}
}
