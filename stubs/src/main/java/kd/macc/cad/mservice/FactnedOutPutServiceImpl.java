// Small stand-in for the completion-output service (macc.cad.factnedOutPutService) of the cost-accounting base app (cad),
// written from its callers: importCompletion creates cad_factnedoutputbill bills from audited completion in-bills.
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class FactnedOutPutServiceImpl {

	/**
	 * One audited completion-output bill per audited completion in-bill row (im_mdc_mftmanuinbill.billentry) of the
	 * work orders whose cost objects belong to the org and the given cost centers, skipping rows imported before
	 * (sourcebillentry) for the app. Parameters passed null by the callers are unused.
	 * @return {"successQty": number of bills created}
	 */
	public Map<String, String> importCompletion(Object unused0, Object unused1, Long org, List<Long> costCenters,
			Object unused4, String appnum, Object unused6) {
		if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costCenters)) {
			return CostObjectServiceImpl.result(0);
		}
		// work-order row -> its cost object
		Map<Long, DynamicObject> costObjects = new HashMap<>();
		QFilter objFilter = new QFilter("org", QCP.equals, org);
		objFilter.and("costcenter", QCP.in, costCenters);
		objFilter.and("probill", QCP.large_than, 0L);
		for (DynamicObject obj : QueryServiceHelper.query("cad_costobject", "id,probill,costcenter,manuorg",
				objFilter.toArray())) {
			costObjects.put(obj.getLong("probill"), obj);
		}
		if (costObjects.isEmpty()) {
			return CostObjectServiceImpl.result(0);
		}
		QFilter inFilter = new QFilter("billstatus", QCP.equals, "C");
		inFilter.and("billentry.mainbillentryid", QCP.in, costObjects.keySet());
		List<DynamicObject> rows = QueryServiceHelper.query("im_mdc_mftmanuinbill",
				"id,org,bookdate,auditdate,billentry.id as entryid,billentry.qty as qty,"
						+ "billentry.mainbillentryid as probill", inFilter.toArray(), "id");
		Set<Long> entryIds = new HashSet<>();
		for (DynamicObject row : rows) {
			entryIds.add(row.getLong("entryid"));
		}
		QFilter doneFilter = new QFilter("sourcebillentry", QCP.in, entryIds);
		if (StringUtils.isNotBlank(appnum)) {
			doneFilter.and("appnum", QCP.equals, appnum);
		}
		Set<Long> imported = new HashSet<>();
		for (DynamicObject bill : QueryServiceHelper.query("cad_factnedoutputbill", "sourcebillentry", doneFilter.toArray())) {
			imported.add(bill.getLong("sourcebillentry"));
		}
		Date now = new Date();
		List<DynamicObject> bills = new ArrayList<>();
		for (DynamicObject row : rows) {
			long entryId = row.getLong("entryid");
			DynamicObject costObject = costObjects.get(row.getLong("probill"));
			if (entryId == 0L || costObject == null || !imported.add(entryId)) {
				continue;
			}
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
			bill.set("org", org);
			bill.set("costcenter", costObject.getLong("costcenter"));
			bill.set("manuorg", costObject.getLong("manuorg"));
			bill.set("wareinorg", row.getLong("org"));
			bill.set("bookdate", row.getDate("bookdate"));
			bill.set("billstatus", "C");
			bill.set("auditdate", now);
			bill.set("nsrcauditdate", row.getDate("auditdate"));
			bill.set("appnum", appnum);
			bill.set("sourcebill", row.getLong("id"));
			bill.set("sourcebillentry", entryId);
			DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
			entry.set("costobject", costObject.getLong("id"));
			entry.set("qty", row.getBigDecimal("qty"));
			bills.add(bill);
		}
		if (!bills.isEmpty()) {
			SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
		}
		return CostObjectServiceImpl.result(bills.size());
	}
}
