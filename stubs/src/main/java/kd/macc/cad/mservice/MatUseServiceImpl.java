// Small stand-in for the material-use service (macc.cad.matUseService) of the cost-accounting base app (cad),
// written from its callers: importMatUse creates material-use collection bills (e.g. aca_matusecollect) from audited
// material issue bills (im_mdc_mftproorder).
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatUseServiceImpl {

	/**
	 * For each cost account of the org, in its current period: one audited bill of the given entity per cost center,
	 * its rows from the audited issue-bill rows (im_mdc_mftproorder.billentry) of that cost center booked in the period
	 * and not imported before for the cost account. A row issued for a work order goes to that work order's cost
	 * object (direct use); a row without one stays without cost object (public use); a row whose work order has no
	 * cost object yet is left for a later import. Parameters passed null by the callers are unused.
	 * @return {"successQty": number of rows imported}
	 */
	public Map<String, String> importMatUse(Object unused0, Object unused1, Long org, List<Long> costCenters,
			Object unused4, String appnum, String entity, Object unused7) {
		if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costCenters) || CadEmptyUtils.isEmpty(entity)) {
			return CostObjectServiceImpl.result(0);
		}
		int count = 0;
		for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount", "id",
				new QFilter[] {new QFilter("calorg", QCP.equals, org)})) {
			long costAccount = account.getLong("id");
			Long period = CalcRptHelper.getCurrPeriod(org, costAccount);
			if (CadEmptyUtils.isEmpty(period)) {
				continue;
			}
			DynamicObject periodObj = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
					new QFilter[] {new QFilter("id", QCP.equals, period)});
			if (periodObj == null || periodObj.getDate("begindate") == null || periodObj.getDate("enddate") == null) {
				continue;
			}
			count += importAccount(org, costCenters, appnum, entity, costAccount, period,
					periodObj.getDate("begindate"), periodObj.getDate("enddate"));
		}
		return CostObjectServiceImpl.result(count);
	}

	private int importAccount(Long org, List<Long> costCenters, String appnum, String entity, long costAccount,
			long period, Date begin, Date end) {
		Calendar dayAfterEnd = Calendar.getInstance();
		dayAfterEnd.setTime(end);
		dayAfterEnd.add(Calendar.DAY_OF_MONTH, 1);
		QFilter issueFilter = new QFilter("billstatus", QCP.equals, "C");
		issueFilter.and("costcenter", QCP.in, costCenters);
		issueFilter.and("bookdate", QCP.large_equals, begin);
		issueFilter.and("bookdate", QCP.less_than, dayAfterEnd.getTime());
		DynamicObjectCollection rows = QueryServiceHelper.query("im_mdc_mftproorder",
				"id,costcenter,billentry.id as entryid,billentry.material as material,billentry.qty as qty,"
						+ "billentry.amount as amount,billentry.mainbillentryid as probill", issueFilter.toArray(), "id");
		Set<Long> entryIds = new HashSet<>();
		Set<Long> proBills = new HashSet<>();
		for (DynamicObject row : rows) {
			entryIds.add(row.getLong("entryid"));
			if (row.getLong("probill") != 0L) {
				proBills.add(row.getLong("probill"));
			}
		}
		QFilter doneFilter = new QFilter("costaccount", QCP.equals, costAccount);
		doneFilter.and("entryentity.srcbillentryid", QCP.in, entryIds);
		Set<Long> imported = new HashSet<>();
		for (DynamicObject done : QueryServiceHelper.query(entity, "entryentity.srcbillentryid as srcbillentryid",
				doneFilter.toArray())) {
			imported.add(done.getLong("srcbillentryid"));
		}
		// work-order row -> cost object
		Map<Long, Long> costObjects = new HashMap<>();
		QFilter objFilter = new QFilter("org", QCP.equals, org);
		objFilter.and("probill", QCP.in, proBills);
		for (DynamicObject obj : QueryServiceHelper.query("cad_costobject", "id,probill", objFilter.toArray())) {
			costObjects.put(obj.getLong("probill"), obj.getLong("id"));
		}
		// cost center -> bill
		Map<Long, DynamicObject> bills = new LinkedHashMap<>();
		int count = 0;
		for (DynamicObject row : rows) {
			long entryId = row.getLong("entryid");
			long proBill = row.getLong("probill");
			Long costObject = proBill == 0L ? Long.valueOf(0L) : costObjects.get(proBill);
			if (entryId == 0L || costObject == null || !imported.add(entryId)) {
				continue;
			}
			long costCenter = row.getLong("costcenter");
			DynamicObject bill = bills.get(costCenter);
			if (bill == null) {
				bill = BusinessDataServiceHelper.newDynamicObject(entity);
				bill.set("billno", CodeRuleServiceHelper.getNumber(entity, bill, String.valueOf(org)));
				bill.set("org", org);
				bill.set("costaccount", costAccount);
				bill.set("period", period);
				bill.set("costcenter", costCenter);
				bill.set("billstatus", "C");
				bill.set("appnum", appnum);
				bills.put(costCenter, bill);
			}
			DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
			entry.set("material", row.getLong("material"));
			entry.set("qty", row.getBigDecimal("qty"));
			entry.set("amount", row.getBigDecimal("amount"));
			entry.set("costobject", costObject);
			entry.set("srcbillid", row.getLong("id"));
			entry.set("srcbillentryid", entryId);
			count++;
		}
		if (!bills.isEmpty()) {
			SaveServiceHelper.save(new ArrayList<>(bills.values()).toArray(new DynamicObject[0]));
		}
		return count;
	}
}
