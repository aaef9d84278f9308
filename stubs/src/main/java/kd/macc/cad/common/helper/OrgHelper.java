// Small stand-in for kd.macc.cad.common.helper.OrgHelper of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgHelper {

	private OrgHelper() {
	}

	/**
	 * 核算组织是否启用多工厂：取成本参数 cad_sysparam 中组织级（无成本中心）的那一行
	 */
	public static Boolean isOrgEnableMultiFactory(Long org) {
		if (org == null || org.longValue() == 0L) {
			return Boolean.FALSE;
		}
		DynamicObject param = QueryServiceHelper.queryOne("cad_sysparam", "ismultifactory",
				new QFilter[] { new QFilter("org", "=", org), new QFilter("costcenter", "is null", null) });
		return param != null && param.getBoolean("ismultifactory");
	}
}
