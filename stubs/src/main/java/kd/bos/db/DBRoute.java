// Stand-in for the platform's database route (kd.bos.db.DBRoute): every route is the one database of kd.bos.db.DB.
package kd.bos.db;

public class DBRoute {

	private final String name;

	private DBRoute(String name) {
		this.name = name;
	}

	public static DBRoute of(String name) {
		return new DBRoute(name);
	}

	public String getRouteKey() {
		return name;
	}
}
