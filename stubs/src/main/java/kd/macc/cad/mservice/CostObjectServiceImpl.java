// Small stand-in for the cost-object service (macc.cad.costObjectService) of the cost-accounting base app (cad),
// written from its callers: importCostObject creates cad_costobject rows from audited production work-order rows.
package kd.macc.cad.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectServiceImpl {

	/**
	 * One cost object (work-order method, RO) per audited work-order row (pom_mftorder.treeentryentity) of the given
	 * cost centers of the accounting org, skipping rows that have their cost object (probill = the row id).
	 * Parameters passed null by the callers are unused.
	 * @return {"successQty": number of cost objects created}
	 */
	public Map<String, String> importCostObject(Object unused0, Object unused1, Long org, List<Long> costCenters,
			Object unused4, String appnum, Object unused6) {
		if (CadEmptyUtils.isEmpty(org) || CadEmptyUtils.isEmpty(costCenters)) {
			return result(0);
		}
		QFilter filter = new QFilter("billstatus", QCP.equals, "C");
		filter.and("treeentryentity.costcenter", QCP.in, costCenters);
		DynamicObjectCollection rows = QueryServiceHelper.query("pom_mftorder",
				"billno,org,treeentryentity.id as entryid,treeentryentity.seq as seq,treeentryentity.material as material,"
						+ "treeentryentity.material.name as materialname,treeentryentity.costcenter as costcenter",
				filter.toArray());
		Set<Long> entryIds = new HashSet<>();
		for (DynamicObject row : rows) {
			entryIds.add(row.getLong("entryid"));
		}
		Set<Long> imported = new HashSet<>();
		for (DynamicObject obj : QueryServiceHelper.query("cad_costobject", "probill",
				new QFilter[] {new QFilter("probill", QCP.in, entryIds)})) {
			imported.add(obj.getLong("probill"));
		}
		List<DynamicObject> costObjects = new ArrayList<>();
		for (DynamicObject row : rows) {
			long entryId = row.getLong("entryid");
			if (entryId == 0L || !imported.add(entryId)) {
				continue;
			}
			DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject("cad_costobject");
			costObject.set("number", CodeRuleServiceHelper.getNumber("cad_costobject", costObject, String.valueOf(org)));
			costObject.set("name", row.getString("materialname"));
			costObject.set("org", org);
			costObject.set("manuorg", row.getLong("org"));
			costObject.set("costcenter", row.getLong("costcenter"));
			costObject.set("material", row.getLong("material"));
			costObject.set("probill", entryId);
			costObject.set("srcbillnumber", row.getString("billno"));
			costObject.set("srcbillrow", row.getInt("seq"));
			costObject.set("biztype", "RO");
			costObject.set("producttype", "C");
			costObject.set("isoutsource", Boolean.FALSE);
			costObjects.add(costObject);
		}
		if (!costObjects.isEmpty()) {
			SaveServiceHelper.save(costObjects.toArray(new DynamicObject[0]));
		}
		return result(costObjects.size());
	}

	static Map<String, String> result(int successQty) {
		return Collections.singletonMap("successQty", String.valueOf(successQty));
	}
}
