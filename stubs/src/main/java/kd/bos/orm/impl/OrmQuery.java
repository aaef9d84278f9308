// Part of the platform stand-in: one ORM query of an entity. Resolves property paths to columns, joining (left joins)
// the entry, sub-entry and referenced tables that a path needs, one join per path.
package kd.bos.orm.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class OrmQuery {

	private final MainEntityType root;
	private final StringBuilder joins = new StringBuilder();
	private final Map<String, String> aliases = new HashMap<>();

	/** The type of the last resolved column: a simple type, an entity name, or "id". */
	private String lastType;

	public OrmQuery(String entity) {
		this.root = MainEntityType.get(entity);
	}

	public String column(String path) {
		String[] segs = path.toLowerCase().split("\\.");
		String alias = "t0";
		MainEntityType type = root;
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			boolean last = i == segs.length - 1;
			String ftype = type.getFieldType(seg);
			if ("id".equals(seg) && last) {
				lastType = "id";
				return alias + "." + type.getIdColumn();
			} else if ("seq".equals(seg) && last && type.getLevel() > 0) {
				lastType = "int";
				return alias + ".fseq";
			} else if (ftype != null) {
				if (last || (MainEntityType.isReference(ftype) && i == segs.length - 2 && "id".equals(segs[i + 1]))) {
					lastType = ftype;
					return alias + ".f" + seg;
				}
				if (!MainEntityType.isReference(ftype)) {
					throw new IllegalArgumentException(seg + " of " + type.getName() + " is no reference: " + path);
				}
				MainEntityType ref = MainEntityType.get(ftype);
				alias = join(alias + "." + seg, ref, "%s.fid = " + alias + ".f" + seg);
				type = ref;
			} else {
				MainEntityType entry = type.findEntry(seg);
				if (entry == null) {
					throw new IllegalArgumentException("no field " + seg + " in " + type.getName() + ": " + path);
				}
				if (entry.getParent() != type) {
					alias = join(alias + "." + entry.getParent().getName(), entry.getParent(),
							"%s.fid = " + alias + ".fid");
				}
				alias = join(alias + "." + seg, entry, "%s." + entry.getParentColumn() + " = " + alias + "."
						+ entry.getParent().getIdColumn());
				type = entry;
				if (last) {
					lastType = "id";
					return alias + "." + type.getIdColumn();
				}
			}
		}
		throw new IllegalArgumentException(path);
	}

	public String lastType() {
		return lastType;
	}

	private String join(String key, MainEntityType type, String on) {
		String alias = aliases.get(key);
		if (alias == null) {
			alias = "t" + (aliases.size() + 1);
			aliases.put(key, alias);
			joins.append(" LEFT JOIN ").append(type.getTable()).append(' ').append(alias).append(" ON ")
					.append(String.format(on, alias));
		}
		return alias;
	}

	public String where(QFilter[] filters) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					sb.append(sb.length() == 0 ? " WHERE " : " AND ").append('(').append(f.toSql(this)).append(')');
				}
			}
		}
		return sb.toString();
	}

	/** SELECT of the items, named by their aliases; filters and joins resolved in this query. */
	public String select(String selectFields, QFilter[] filters, String orderBy, List<String> names) {
		StringBuilder items = new StringBuilder();
		for (Sql.Item item : Sql.items(selectFields)) {
			items.append(items.length() == 0 ? "" : ", ").append(Sql.translate(item.expr, this::column)).append(" AS ")
					.append(Sql.quoteName(item.name));
			names.add(item.name);
		}
		String where = where(filters);
		String order = "";
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			order = " ORDER BY " + Sql.translate(orderBy, this::column);
		}
		return "SELECT " + items + " FROM " + root.getTable() + " t0" + joins + where + order;
	}

	/** Ids of the bills that match, in id order. */
	public String selectIds(QFilter[] filters, String orderBy) {
		String where = where(filters);
		return "SELECT DISTINCT t0.fid AS id FROM " + root.getTable() + " t0" + joins + where + " ORDER BY t0.fid";
	}
}
