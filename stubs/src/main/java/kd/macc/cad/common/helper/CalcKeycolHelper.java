// Small stand-in for kd.macc.cad.common.helper.CalcKeycolHelper of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcKeycolHelper {

	private CalcKeycolHelper() {
	}

	/**
	 * 成本账簿设置的成本计算维度：维度字段 -> (成本核算对象 cad_costobject 上的字段, 其属性)。每次返回新的可修改的 Map。
	 */
	public static Map<String, Tuple2<String, IDataEntityProperty>> getWipAdjustKeyColFieldMap(Long org, Long costAccount,
			boolean flag) {
		Map<String, Tuple2<String, IDataEntityProperty>> fieldMap = new LinkedHashMap<>(16);
		MainEntityType costObjectType = EntityMetadataCache.getDataEntityType("cad_costobject");
		for (DynamicObject row : QueryServiceHelper.query("cad_costcalcdimension", "entryentity.field as field",
				new QFilter[] { new QFilter("costaccount", "=", costAccount) })) {
			String field = row.getString("field");
			if (field == null || field.trim().isEmpty()) {
				continue;
			}
			field = field.trim().toLowerCase(Locale.ROOT);
			// 生产数量在成本核算对象上是 producenum
			String costObjectField = "productnum".equals(field) ? "producenum" : field;
			IDataEntityProperty prop = costObjectType.getProperty(costObjectField);
			if (prop != null) {
				fieldMap.put(field, new Tuple2<>(costObjectField, prop));
			}
		}
		return fieldMap;
	}
}
