// Stand-in for the platform's database route (kd.bos.db.DBRoute): every route is the one database of kd.bos.db.DB.
package kd.bos.db;

public class DBRoute {

	private static final DBRoute THE_DATABASE = new DBRoute();

	public static DBRoute of(String name) {
		return THE_DATABASE;
	}
}
