/*
 * Queries cost adjustment bills by a set of ids and returns only the id, bill number and status of
 * each bill found.
 */
package kd.macc.aca.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品成本调整单工具
 */
public class WipAdjustHelper {

	private WipAdjustHelper() {
	}

	/**
	 * 成本调整单的 id、单据编号、单据状态
	 */
	public static DynamicObjectCollection getCostAdjustBills(Set<Long> ids) {
		return QueryServiceHelper.query("cal_costadjust_subentity", "id,billno,billstatus",
				new QFilter[] { new QFilter("id", "in", ids) });
	}
}
