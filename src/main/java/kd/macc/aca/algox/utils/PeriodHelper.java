/*
 * Finds the period just before a given one. It reads the given period's begin date and type, then
 * takes the latest period of that type that begins earlier. It returns 0 for id 0, for an unknown
 * period or one without a begin date, and when there is no earlier period.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间工具
 */
public class PeriodHelper {

	private PeriodHelper() {
	}

	/**
	 * 同一期间类型中开始日期在本期之前的最近一期；没有时为0
	 */
	public static long getPrePeriodId(long periodId) {
		if (periodId == 0L) {
			return 0L;
		}
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,periodtype",
				new QFilter[] { new QFilter("id", "=", periodId) });
		if (period == null || period.getDate("begindate") == null) {
			return 0L;
		}
		QFilter filter = new QFilter("begindate", "<", period.getDate("begindate"));
		// A blank period type widens the search to periods of every type.
		if (StringUtils.isNotBlank(period.getString("periodtype"))) {
			filter.and(new QFilter("periodtype", "=", period.getString("periodtype")));
		}
		DynamicObjectCollection prePeriods = QueryServiceHelper.query("bd_period", "id,begindate",
				new QFilter[] { filter }, "begindate desc");
		// Sorting by begin date descending puts the nearest earlier period first.
		return prePeriods.isEmpty() ? 0L : prePeriods.get(0).getLong("id");
	}
}
