/*
 * Reads only the price precision of a currency by id. A null or zero id returns null without
 * running any query.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别工具
 */
public class AcaAlgoxCurrencyHelper {

	private AcaAlgoxCurrencyHelper() {
	}

	/**
	 * 币别的单价精度；没有时为null
	 */
	public static DynamicObject getCurrency(Long id) {
		if (id == null || id.longValue() == 0L) {
			return null;
		}
		return QueryServiceHelper.queryOne("bd_currency", "priceprecision",
				new QFilter[] { new QFilter("id", "=", id) });
	}
}
