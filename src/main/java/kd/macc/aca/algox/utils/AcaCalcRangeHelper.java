/*
 * Gathers the cost objects a period must be calculated for, as the union of up to three sources.
 * These are the previous period's calculation results, audited planned output bills dated in the
 * period and, for the wider range only, audited finished output bills booked in the period. Both
 * public methods share getCostObjects and differ only in that flag. A nonzero production org
 * narrows every source. Ids go into one set, so an object found in several sources appears once.
 */
package kd.macc.aca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本计算范围：本期需要计算的成本核算对象
 */
public class AcaCalcRangeHelper {

	private AcaCalcRangeHelper() {
	}

	/**
	 * 上期有计算结果或本期有已审核计划产量的成本核算对象
	 *
	 * @param manuOrg 生产组织，为空(0)时不过滤
	 */
	public static Set<Long> getCalResultAndPlanCostObject(Long org, Long costAccount, Long period, Long manuOrg) {
		return getCostObjects(org, costAccount, period, manuOrg, false);
	}

	/**
	 * 上期有计算结果、本期有计划产量或本期有完工的成本核算对象
	 */
	public static Set<Long> getCalcCurPeriodCostobjectRange(Long org, Long costAccount, Long period, Long manuOrg) {
		return getCostObjects(org, costAccount, period, manuOrg, true);
	}

	private static Set<Long> getCostObjects(Long org, Long costAccount, Long period, Long manuOrg, boolean withFinished) {
		Set<Long> costObjects = new HashSet<>(16);
		DynamicObject periodObj = getPeriod(period);
		// An empty set is returned when org or account is null, or when the period is null, zero
		// or not found.
		if (org == null || costAccount == null || periodObj == null) {
			return costObjects;
		}
		// A null or zero production org means no production-org filter on any source.
		boolean byManuOrg = manuOrg != null && manuOrg.longValue() != 0L;
		// 上期计算结果
		QFilter calcFilter = new QFilter("org", "=", org);
		calcFilter.and(new QFilter("costaccount", "=", costAccount));
		// The previous period is resolved by begin date within the same period type; if there is
		// none, the filter is on period 0.
		calcFilter.and(new QFilter("period", "=", PeriodHelper.getPrePeriodId(period.longValue())));
		if (byManuOrg) {
			calcFilter.and(new QFilter("costobject.manuorg", "=", manuOrg));
		}
		addCostObjects(costObjects, "aca_calcresult", "costobject", calcFilter);
		// 本期计划产量
		QFilter planFilter = new QFilter("accountorg", "=", org);
		planFilter.and(new QFilter("appnum", "=", "aca"));
		planFilter.and(new QFilter("billstatus", "=", "C"));
		// Both date bounds are inclusive and come from the period row, so a bill dated on the
		// period's last day is included.
		planFilter.and(new QFilter("bizdate", ">=", periodObj.getDate("begindate")));
		planFilter.and(new QFilter("bizdate", "<=", periodObj.getDate("enddate")));
		if (byManuOrg) {
			planFilter.and(new QFilter("manuorg", "=", manuOrg));
		}
		addCostObjects(costObjects, "cad_plannedoutputbill", "costobject", planFilter);
		// The narrower range stops here and never queries finished output.
		if (!withFinished) {
			return costObjects;
		}
		// 本期完工
		QFilter factFilter = new QFilter("org", "=", org);
		factFilter.and(new QFilter("appnum", "=", "aca"));
		factFilter.and(new QFilter("billstatus", "=", "C"));
		factFilter.and(new QFilter("bookdate", ">=", periodObj.getDate("begindate")));
		factFilter.and(new QFilter("bookdate", "<=", periodObj.getDate("enddate")));
		if (byManuOrg) {
			factFilter.and(new QFilter("manuorg", "=", manuOrg));
		}
		// Finished output keeps its cost object on entries, so the entry path is queried and each
		// entry can add its own id.
		addCostObjects(costObjects, "cad_factnedoutputbill", "entryentity.costobject", factFilter);
		return costObjects;
	}

	private static DynamicObject getPeriod(Long period) {
		if (period == null || period.longValue() == 0L) {
			return null;
		}
		return QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate",
				new QFilter[] { new QFilter("id", "=", period) });
	}

	private static void addCostObjects(Set<Long> costObjects, String entity, String field, QFilter filter) {
		// Aliasing the path to costobject lets header and entry fields be read the same way; zero
		// ids are dropped.
		for (DynamicObject row : QueryServiceHelper.query(entity, field + " as costobject", new QFilter[] { filter })) {
			long costObject = row.getLong("costobject");
			if (costObject != 0L) {
				costObjects.add(costObject);
			}
		}
	}
}
