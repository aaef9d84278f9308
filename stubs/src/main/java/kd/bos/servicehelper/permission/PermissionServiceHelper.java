// Stand-in for the platform's permission service (kd.bos.servicehelper.permission.PermissionServiceHelper): a user has
// a right when entity perm_userperm holds that row; nothing else grants one.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

	public static boolean hasSpecificPerm(long userId, String appId, String entity, String permItemId) {
		QFilter filter = new QFilter("user", "=", userId);
		filter.and("app", "=", appId).and("entitynum", "=", entity).and("permitem", "=", permItemId);
		return QueryServiceHelper.exists("perm_userperm", filter.toArray());
	}
}
