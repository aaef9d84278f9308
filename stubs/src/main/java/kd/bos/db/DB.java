// Stand-in for the platform's database access (kd.bos.db.DB): every route is one PostgreSQL database, reached through
// KD_DB_URL, KD_DB_USER and KD_DB_PASSWORD (environment or system properties); one connection per thread.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DB {

	private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();

	private static String setting(String name, String def) {
		String v = System.getProperty(name, System.getenv(name));
		return v == null || v.isEmpty() ? def : v;
	}

	public static Connection connection() {
		try {
			Connection c = CONN.get();
			if (c == null || c.isClosed()) {
				c = DriverManager.getConnection(setting("KD_DB_URL", "jdbc:postgresql://127.0.0.1:55432/aca"),
						setting("KD_DB_USER", "postgres"), setting("KD_DB_PASSWORD", ""));
				CONN.set(c);
				execute(null, "CREATE SEQUENCE IF NOT EXISTS kd_id_seq START 100000");
			}
			return c;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long genLongId(String name) {
		return next("kd_id_seq");
	}

	/** The next value of a sequence of its own (created on first use). */
	public static long nextval(String sequence) {
		execute(null, "CREATE SEQUENCE IF NOT EXISTS " + sequence + " START 100000");
		return next(sequence);
	}

	private static long next(String sequence) {
		return ((Number) query("SELECT nextval('" + sequence + "') AS v").get(0).get("v")).longValue();
	}

	public static void execute(DBRoute route, String sql) {
		try (Statement st = connection().createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
		}
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		try (PreparedStatement st = connection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				Object p = params[i];
				st.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
			}
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
		}
	}

	/** Rows of a query, each a map of lower-case column name to value (timestamps as java.util.Date). */
	public static List<Map<String, Object>> query(String sql) {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					row.put(md.getColumnLabel(i).toLowerCase(), v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage() + " -- " + sql, e);
		}
		return rows;
	}
}
