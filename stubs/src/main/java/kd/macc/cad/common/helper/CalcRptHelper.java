// Small stand-in for kd.macc.cad.common.helper.CalcRptHelper of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcRptHelper {

	private CalcRptHelper() {
	}

	/**
	 * 成本账簿的当前期间（cal_sysctrlentity）；没有时为null
	 */
	public static Long getCurrPeriod(Long org, Long costAccount) {
		DynamicObject ctrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "currentperiod",
				new QFilter[] { new QFilter("org", "=", org), new QFilter("costaccount", "=", costAccount) });
		if (ctrl == null || ctrl.getLong("currentperiod") == 0L) {
			return null;
		}
		return ctrl.getLong("currentperiod");
	}
}
