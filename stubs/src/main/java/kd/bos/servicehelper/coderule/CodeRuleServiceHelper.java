// Stand-in for the platform's coding rules (kd.bos.servicehelper.coderule.CodeRuleServiceHelper): a new number per
// entity from a sequence of its own.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class CodeRuleServiceHelper {

	public static String getNumber(String entity, DynamicObject obj, String orgId) {
		long n = DB.nextval("kd_no_" + entity.toLowerCase().replaceAll("[^a-z0-9_]", ""));
		return entity.substring(entity.indexOf('_') + 1).toUpperCase() + "-" + n;
	}
}
