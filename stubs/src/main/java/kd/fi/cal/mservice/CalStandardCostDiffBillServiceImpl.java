// Small stand-in for the service fi/cal/CalStandardCostDiffBillService of the inventory costing service (fi cal),
// written from its callers: builds cost adjustment bills (cal_costadjust_subentity) from the params of WipAdjustBillService.
package kd.fi.cal.mservice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalStandardCostDiffBillServiceImpl {

	private static final String ENTITY = "cal_costadjust_subentity";

	private static final String[] HEAD_FIELDS = { "calorg", "costaccount", "period", "currency", "bookdate", "bizdate",
			"billstatus", "biztype", "billtype", "difftype", "createtype", "srcsys", "remark", "srcbillid" };

	/**
	 * 按 来源单据_差异类型_生成类型 每组生成一张成本调整单，每个参数一行分录（参数中分录有的字段都写入）。
	 *
	 * @return 来源单据_差异类型_生成类型 -> {id, billno}
	 */
	public Map<String, Map<String, Object>> buildCostAdjustBill(Set<Map<String, Object>> params) {
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		if (params == null || params.isEmpty()) {
			return result;
		}
		Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>(16);
		for (Map<String, Object> param : params) {
			String key = param.get("srcbillid") + "_" + param.get("difftype") + "_" + param.get("createtype");
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(param);
		}
		List<DynamicObject> bills = new ArrayList<>(groups.size());
		for (Map.Entry<String, List<Map<String, Object>>> group : groups.entrySet()) {
			List<Map<String, Object>> rows = group.getValue();
			rows.sort(Comparator.comparingLong(p -> toLong(p.get("srcentryseq"))));
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			Map<String, Object> head = rows.get(0);
			setFields(bill, head, HEAD_FIELDS);
			for (Map<String, Object> row : rows) {
				// 分录取参数中分录上有的每个字段（含成本账簿的计算维度）
				setFields(bill.getDynamicObjectCollection("entryentity").addNew(), row, row.keySet().toArray(new String[0]));
			}
			long id = DB.genLongId(ENTITY);
			bill.set("id", id);
			String billno = CodeRuleServiceHelper.getNumber(ENTITY, bill, String.valueOf(head.get("calorg")));
			bill.set("billno", billno);
			bills.add(bill);
			Map<String, Object> info = new HashMap<>(4);
			info.put("id", id);
			info.put("billno", billno);
			result.put(group.getKey(), info);
		}
		SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
		return result;
	}

	private static void setFields(DynamicObject obj, Map<String, Object> param, String[] fields) {
		MainEntityType type = obj.getDataEntityType();
		for (String field : fields) {
			if (param.get(field) != null && type.getProperty(field) != null) {
				obj.set(field, param.get(field));
			}
		}
	}

	private static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}
