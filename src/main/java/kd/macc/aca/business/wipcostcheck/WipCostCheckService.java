/*
 * Builds work-in-process quantity check data for one accounting organization, cost book and
 * period. Opening quantity comes from the previous period's final cost calculation results,
 * adjustments from this period's WIP adjustment bills, input from planned output bills and
 * finished quantity from actual output bills. Each source is padded with zero columns so all share
 * the same five quantity fields; they are then unioned, grouped by manuorg, costcenter,
 * costobject, producttype, material and auxpty, and summed. When the organization has
 * multi-factory off, every source reports manuorg as 0 instead of reading it from the data.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class WipCostCheckService {
	private final static Log logger = LogFactory.getLog(WipCostCheckService.class);
	/**
	 * Expressions for the four padding columns added to each source; every addFields call here
	 * passes exactly four names, so this array must keep four entries.
	 */
	private static final String[] valueArr = { "0", "0", "0", "0" };

	/**
	 * 汇总期初、调整、投入、完工数量，只保留产品类型为 C、A 的数据
	 * 
	 * @param orgId
	 * @param manuorgfId
	 * @param costaccountId
	 * @return
	 */
	public DataSet loadDataByCondition(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId,
			DynamicObject sysCtrlPeriod) {
		// Invalid input returns null rather than an empty DataSet; loadDataDataSetConvertMap turns
		// a null into an empty map.
		if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)) {
			logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
			return null;
		}
		if (sysCtrlPeriod == null) {
			logger.info("WipCostCheckService 未找到当前期间");
			return null;
		}
		// The dates are only checked here; the bill queries read them again from sysCtrlPeriod as
		// the inclusive range of the period.
		Date begindate = sysCtrlPeriod.getDate("begindate");// 期间开始时间
		Date enddate = sysCtrlPeriod.getDate("enddate");
		if (begindate == null || enddate == null) {
			logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
			return null;
		}
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

		// 如果不启用多工厂，则生产组织必须为空
		if (orgEnableMultiFactory == false && CadEmptyUtils.isEmpty(manuorgfId) == false) {
			// Replaced with 0, the same manuorg value every source reports when multi-factory is
			// off, so the given organization is ignored.
			manuorgfId = 0l;
			logger.error("数据错误，{}未开启多工厂请勿填写生产组织", orgId);
		}

		// 基本生产量计算
		DataSet calcResult = getCalcResult(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod, orgEnableMultiFactory)
				.addFields(valueArr, new String[] { "startchangenum",// 期初调整数量
						"endproductchange",// 期末调整数量
						"currentinput",// 本期投入数量
						"currentfinish"// 本期完工产品数量
				});
		// 在制品调整单
		DataSet wipAdjustBill = this.getWipAdjustBill(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory);
		// Rows with adjustType START become startchangenum; the other four quantity fields are
		// padded so this source can be unioned with the rest.
		DataSet startDataSet = wipAdjustBill.filter("adjustType = 'START'")
				.select("manuorg ,costcenter,costobject,producttype,adjustqty as startchangenum,material,auxpty")
				.addFields(valueArr, new String[] { "startnum", "endproductchange", "currentinput", "currentfinish" });
		// END adjustments go to endproductchange, and are kept apart from START amounts because
		// getWipAdjustBill groups by adjustType.
		DataSet endDataSet = wipAdjustBill.filter("adjustType = 'END'")
				.select("manuorg ,costcenter,costobject,producttype,adjustqty as endproductchange,material,auxpty")
				.addFields(valueArr, new String[] { "startnum", "startchangenum", "currentinput", "currentfinish" });
		// 记录计划产量报工单信息
		DataSet plannedOutPutBill = this.getPlannedOutPutBill(orgId, manuorgfId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory).addFields(valueArr,
						new String[] { "startnum", "startchangenum", "endproductchange", "currentfinish" });
		// 实际产量报工单
		DataSet factnedoutputbill = this.getFactnedOutputBill(orgId, manuorgfId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory).addFields(valueArr,
						new String[] { "startnum", "startchangenum", "endproductchange", "currentinput" });
		// calcResult's column order becomes the layout for every union input; each
		// select(fieldNames) below reorders the other sources to match it.
		final String[] fieldNames = calcResult.getRowMeta().getFieldNames();

		// Example: a cost object with startnum 10, a START adjustment of 2, an END adjustment of
		// -1, input 5 and finish 8 across the five sources ends up as one row 10, 2, -1, 5, 8.
		// Only rows whose producttype is C or A are kept, and that filter is applied after
		// summing.
		return calcResult.union(startDataSet.select(fieldNames)).union(endDataSet.select(fieldNames))
				.union(plannedOutPutBill.select(fieldNames)).union(factnedoutputbill.select(fieldNames))
		// 下面是分组汇总
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty" })
				.sum("startnum").sum("startchangenum").sum("endproductchange").sum("currentinput").sum("currentfinish")
				.finish().filter("producttype in('C','A')");
	}

	/**
	 * 汇总期初、调整、投入、完工数量，并计算期末在产数量
	 * 
	 * @param orgId
	 * @param manuorgfId
	 * @param costaccountId
	 * @return
	 */
	public DataSet loadWipCostCheckDataSet(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId,
			DynamicObject sysCtrlPeriod) {
		// Runs the same validation and multi-factory handling as loadDataByCondition. The
		// difference is in the final select, which has no producttype filter.
		if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)) {
			logger.info("WipCostCheckService 传入参数核算组织或者成本账簿为空");
			return null;
		}
		if (sysCtrlPeriod == null) {
			logger.info("WipCostCheckService 未找到当前期间");
			return null;
		}
		Date begindate = sysCtrlPeriod.getDate("begindate");// 期间开始时间
		Date enddate = sysCtrlPeriod.getDate("enddate");

		if (begindate == null || enddate == null) {
			logger.info("WipCostCheckService 当前期间开始和结束日期未维护");
			return null;
		}
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(orgId);

		// 如果不启用多工厂，则生产组织必须为空
		if (orgEnableMultiFactory == false && CadEmptyUtils.isEmpty(manuorgfId) == false) {
			manuorgfId = 0l;
			logger.error("数据错误,{}未开启多工厂请勿填写生产组织", orgId);
		}

		// 基本生产量计算
		DataSet calcResult = getCalcResult(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod, orgEnableMultiFactory)
				.addFields(valueArr, new String[] { "startchangenum",// 期初调整数量
						"endproductchange",// 期末调整数量
						"currentinput",// 本期投入数量
						"currentfinish"// 本期完工产品数量
				});
		// 在制品调整单
		DataSet wipAdjustBill = this.getWipAdjustBill(orgId, manuorgfId, costaccountId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory);
		// Splits the same grouped adjustment data into START and END rows, as in
		// loadDataByCondition.
		DataSet startDataSet = wipAdjustBill.filter("adjustType = 'START'")
				.select("manuorg ,costcenter,costobject,producttype,adjustqty as startchangenum,material,auxpty")
				.addFields(valueArr, new String[] { "startnum", "endproductchange", "currentinput", "currentfinish" });
		DataSet endDataSet = wipAdjustBill.filter("adjustType = 'END'")
				.select("manuorg ,costcenter,costobject,producttype,adjustqty as endproductchange,material,auxpty")
				.addFields(valueArr, new String[] { "startnum", "startchangenum", "currentinput", "currentfinish" });
		// 记录计划产量报工单信息
		DataSet plannedOutPutBill = this.getPlannedOutPutBill(orgId, manuorgfId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory).addFields(valueArr,
						new String[] { "startnum", "startchangenum", "endproductchange", "currentfinish" });
		// 实际产量报工单
		DataSet factnedoutputbill = this.getFactnedOutputBill(orgId, manuorgfId, costcenterfId, sysCtrlPeriod,
				orgEnableMultiFactory).addFields(valueArr,
						new String[] { "startnum", "startchangenum", "endproductchange", "currentinput" });
		final String[] fieldNames = calcResult.getRowMeta().getFieldNames();
		// endproducting = startnum + startchangenum + currentinput - currentfinish. For 10, 2, 5
		// and 8 this gives 9. The END adjustment stays in its own column and is not added.
		// material and auxpty are grouped on but not selected, so two rows can show the same
		// visible keys.
		final String endProductingFields = "manuorg, costcenter, costobject,producttype,startnum,startchangenum,endproductchange,currentinput, currentfinish,"
				+ "startnum+startchangenum+currentinput-currentfinish as endproducting";
		return calcResult.union(startDataSet.select(fieldNames)).union(endDataSet.select(fieldNames))
				.union(plannedOutPutBill.select(fieldNames)).union(factnedoutputbill.select(fieldNames))
		// 下面是分组汇总
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty" })
				.sum("startnum").sum("startchangenum").sum("endproductchange").sum("currentinput").sum("currentfinish")
				.finish().select(endProductingFields);
	}

	/**
	 * 按 生产组织@成本中心@成本对象 汇总校验数量
	 * 
	 * @param fullDataSet
	 * @return
	 */
	public Map<String, BigDecimal> loadDataDataSetConvertMap(DataSet fullDataSet) {
		// Keys have the form manuorg@costcenter@costobject, and each value is the check quantity
		// for that key.
		HashMap<String, BigDecimal> returnMap = new HashMap<String, BigDecimal>();
		// A null input, such as from a failed loader, gives an empty map instead of an exception.
		if (fullDataSet == null) {
			return returnMap;
		}
		Iterator<Row> iterator = fullDataSet.iterator();
		while (iterator.hasNext()) {
			Row row = iterator.next();
			BigDecimal startnum = row.getBigDecimal("startnum"); // 期初在产数量
			// Every quantity is passed through getBigDecimalValue, so a missing value counts as
			// zero and the arithmetic below never meets null.
			startnum = this.getBigDecimalValue(startnum);
			BigDecimal startchangenum = this.getBigDecimalValue(row.getBigDecimal("startchangenum"));// 期初调整数量
			BigDecimal endproductchange = row.getBigDecimal("endproductchange");// 期末调整数量
			endproductchange = this.getBigDecimalValue(endproductchange);
			BigDecimal currentinput = row.getBigDecimal("currentinput");
			currentinput = this.getBigDecimalValue(currentinput);
			BigDecimal currentfinish = row.getBigDecimal("currentfinish");
			currentfinish = this.getBigDecimalValue(currentfinish);

			// endproducting 期末在产数量
			BigDecimal endproducting = startnum.add(startchangenum).add(currentinput).subtract(currentfinish);

			// The check quantity adds the END adjustment to the computed ending WIP. For example,
			// 9 + (-1) = 8.
			BigDecimal checknum = endproducting.add(endproductchange);
			// producttype, material and auxpty are not part of the key. If several rows share
			// manuorg, costcenter and costobject, each put replaces the earlier value, so the last
			// row read wins. With multi-factory off, every key starts with "0@".
			String key = row.getLong("manuorg") + "@" + row.getLong("costcenter") + "@" + row.getLong("costobject");
			returnMap.put(key, checknum);
		}
		return returnMap;
	}

	/**
	 * Turns null, or anything else CadEmptyUtils treats as empty, into BigDecimal.ZERO.
	 */
	private BigDecimal getBigDecimalValue(BigDecimal value) {
		return CadEmptyUtils.isEmpty(value) ? BigDecimal.ZERO : value;
	}

	/**
	 * 此处拿期初在制品数量：上期 aca_calcresult 最终结果的期末在产数量+期末调整数
	 * 
	 * @param orgId
	 * @param manuorgfId
	 * @param costaccountId
	 * @param costcenterfId
	 * @param sysCtrlPeriod
	 * @param orgEnableMultiFactory
	 * @return
	 */
	private DataSet getCalcResult(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId, DynamicObject sysCtrlPeriod,
			Boolean orgEnableMultiFactory) {
		QFilter orgQf = new QFilter("org", QCP.equals, orgId);
		QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
		// Opening quantity is read from the period before the current one, as found by
		// PeriodHelper.getPrePeriodId.
		final long currentperiod = sysCtrlPeriod.getLong("currentperiod");
		final long prePeriodId = PeriodHelper.getPrePeriodId(currentperiod);// 上期期间
		QFilter periodQf = new QFilter("period", QCP.equals, prePeriodId);
		// The cost center and manufacturing organization conditions are ANDed into orgQf, and only
		// when a value is given. An empty set or value leaves that dimension unfiltered.
		if (CadEmptyUtils.isEmpty(costcenterfId) == false) {
			orgQf.and(new QFilter("costcenter", QCP.in, costcenterfId));
		}
		if (CadEmptyUtils.isEmpty(manuorgfId) == false) {
			// Cost calculation results are narrowed by the manufacturing organization of the cost
			// object, not by a field of the result header.
			orgQf.and(new QFilter("costobject.manuorg", QCP.equals, manuorgfId));
		}
		// 只取最终结果 type=finalResult
		QFilter typeQf = new QFilter("entryentity.type", QCP.equals, "finalResult");
		String selectFields = "";

		// startnum is last period's pdendqty plus endadjqty. For example, 12 left in production
		// plus an end adjustment of -2 gives an opening quantity of 10.
		if (orgEnableMultiFactory) {// 多工厂时取生产组织
			selectFields = "costobject.manuorg as manuorg ,costcenter,entryentity.relacostobject costobject,entryentity.relacostobject.producttype as producttype,"
					+ "entryentity.pdendqty + entryentity.endadjqty as startnum, "
					+ "entryentity.relacostobject.material as material,entryentity.relacostobject.auxpty as auxpty";
		} else {// 不启用多工厂时生产组织取0
			selectFields = "0 as manuorg ,costcenter,entryentity.relacostobject costobject,entryentity.relacostobject.producttype as producttype,"
					+ "entryentity.pdendqty + entryentity.endadjqty as startnum, "
					+ "entryentity.relacostobject.material as material,entryentity.relacostobject.auxpty as auxpty";	
		}
		DataSet calcResultDataSet = QueryServiceHelper.queryDataSet("getCalcResult", "aca_calcresult", selectFields,
				new QFilter[] { orgQf, costaccountQf, periodQf, typeQf }, null);
		// Several entries can point to the same related cost object, so startnum is summed per key
		// before it is unioned.
		return calcResultDataSet.groupBy(
				new String[] { "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty" }).sum(
						"startnum")
				.finish();
	}

	/**
	 * 获取实际报工单单据——实际产量
	 * 
	 * @return
	 */
	private DataSet getFactnedOutputBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId,
			DynamicObject sysCtrlPeriod, Boolean orgEnableMultiFactory) {
		// Actual output bills count when bookdate falls within the period (both ends included),
		// billstatus is C and appnum is aca.
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(new QFilter("org", QCP.equals, orgId));
		qFilters.add(new QFilter("bookdate", QCP.large_equals, sysCtrlPeriod.getDate("begindate")));
		qFilters.add(new QFilter("bookdate", QCP.less_equals, sysCtrlPeriod.getDate("enddate")));
		qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
		if (CadEmptyUtils.isEmpty(manuorgfId) == false) {
			qFilters.add(new QFilter("manuorg", QCP.equals, manuorgfId));
		}
		if (CadEmptyUtils.isEmpty(costcenterfId) == false) {
			// Cost center is filtered through each entry's cost object, because the entry, not the
			// bill header, carries the cost center used here.
			qFilters.add(new QFilter("entryentity.costobject.costcenter", QCP.in, costcenterfId));
		}
		qFilters.add(new QFilter("appnum", QCP.equals, "aca"));
		// 这边注意一下 后期若底表有变化，这个需要重新关联取值
		String selectFields = "";
		if (orgEnableMultiFactory) {// 多工厂时取生产组织
			// Each entry's qty becomes currentfinish. manuorg is read from the bill header.
			selectFields = "manuorg,entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,"
					+ "entryentity.costobject.producttype as producttype,entryentity.qty as currentfinish,"
					+ "entryentity.costobject.material as material,entryentity.costobject.auxpty as auxpty";
		} else {
			selectFields = "0 manuorg,entryentity.costobject.costcenter costcenter,entryentity.costobject as costobject,"
					+ "entryentity.costobject.producttype as producttype,entryentity.qty as currentfinish,"
					+ "entryentity.costobject.material as material,entryentity.costobject.auxpty as auxpty";

		}
		DataSet factnedOutputDataSet = QueryServiceHelper.queryDataSet("", "cad_factnedoutputbill", selectFields,
				qFilters.toArray(new QFilter[0]), null);
		// Sums finished quantity per key, so several bills or entries for one cost object become
		// one row.
		return factnedOutputDataSet.groupBy(
				new String[] { "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty" })
				.sum("currentfinish").finish();
	}

	/**
	 * 获取本期已审核的在制品调整单调整数量
	 * 
	 * @param orgId
	 * @param manuorgfId
	 * @param costaccountId
	 * @param costcenterfId
	 * @param sysCtrlPeriod
	 * @return
	 */
	private DataSet getWipAdjustBill(Long orgId, Long manuorgfId, Long costaccountId, Set<Long> costcenterfId,
			DynamicObject sysCtrlPeriod, Boolean orgEnableMultiFactory) {
		// Unlike getCalcResult, adjustment bills are read for the current period itself.
		QFilter orgQf = new QFilter("org", QCP.equals, orgId);
		QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
		QFilter periodQf = new QFilter("period", QCP.equals, sysCtrlPeriod.getLong("currentperiod"));
		if (CadEmptyUtils.isEmpty(costcenterfId) == false) {
			orgQf.and(new QFilter("costcenter", QCP.in, costcenterfId));
		}
		// 增加过滤条件
		if (CadEmptyUtils.isEmpty(manuorgfId) == false) {
			orgQf.and(new QFilter("manuorg", QCP.equals, manuorgfId));
		}
		// Only adjustment bills with billstatus C are counted.
		QFilter statusQf = new QFilter("billstatus", QCP.equals, "C");

		String selectFields = "";
		if (orgEnableMultiFactory) {// 多工厂时取生产组织
			selectFields = "manuorg ,costcenter,costobject,costobject.producttype as producttype,"
					+ "adjustqty,adjustType,costobject.material as material,costobject.auxpty as auxpty";

		} else {
			selectFields = "0 manuorg ,costcenter,costobject,costobject.producttype as producttype,"
					+ "adjustqty,adjustType,costobject.material as material,costobject.auxpty as auxpty";
		}
		DataSet wipAdjustDataSet = QueryServiceHelper.queryDataSet("getWipAdjustBill", "aca_wipadjustbill",
				selectFields, new QFilter[] { orgQf, costaccountQf, periodQf, statusQf }, null);
		// adjustType is kept in the grouping so START and END totals stay separate for the filters
		// in the callers.
		return wipAdjustDataSet.groupBy(new String[] { "manuorg", "costcenter", "costobject",
				"producttype", "adjustType", "material", "auxpty" }).sum("adjustqty").finish();
	}

	/**
	 * 获取计划产量报工 单据的本期投入
	 * 
	 * @param orgId
	 * @param manuorgfId
	 * @param costcenterfId
	 * @param sysCtrlPeriod
	 * @return
	 */
	private DataSet getPlannedOutPutBill(Long orgId, Long manuorgfId, Set<Long> costcenterfId,
			DynamicObject sysCtrlPeriod, Boolean orgEnableMultiFactory) {
		List<QFilter> qFilters = new ArrayList<QFilter>();
		// Planned output bills are matched on accountorg, and the period range is checked on
		// bizdate, both ends included.
		qFilters.add(new QFilter("accountorg", QCP.equals, orgId));
		qFilters.add(new QFilter("bizdate", QCP.large_equals, sysCtrlPeriod.getDate("begindate")));
		qFilters.add(new QFilter("bizdate", QCP.less_equals, sysCtrlPeriod.getDate("enddate")));
		qFilters.add(new QFilter("billstatus", QCP.equals, "C"));
		if (CadEmptyUtils.isEmpty(manuorgfId) == false) {
			qFilters.add(new QFilter("manuorg", QCP.equals, manuorgfId));
		}
		if (CadEmptyUtils.isEmpty(costcenterfId) == false) {
			qFilters.add(new QFilter("costcenter", QCP.in, costcenterfId));
		}
		qFilters.add(new QFilter("appnum", QCP.equals, "aca"));
		String selectFields = "";
		// 这边注意一下 后期若底表有变化，这个需要重新关联取值
		if (orgEnableMultiFactory) {// 多工厂时取生产组织
			// Each bill's qty becomes currentinput, the only quantity this source supplies before
			// padding.
			selectFields = "manuorg,costcenter,costobject,costobject.producttype as producttype,qty as currentinput,"
					+ "costobject.material as material,costobject.auxpty as auxpty";
		} else {
			selectFields = "0 manuorg,costcenter,costobject,costobject.producttype as producttype,qty as currentinput,"
					+ "costobject.material as material,costobject.auxpty as auxpty";
		}
		DataSet plannedOutputDataSet = QueryServiceHelper.queryDataSet("getPlannedOutPutBill",
				"cad_plannedoutputbill", selectFields, qFilters.toArray(new QFilter[0]), null);
		DataSet qtyDataSet = plannedOutputDataSet
				.groupBy(new String[] { "manuorg", "costcenter", "costobject", "producttype", "material", "auxpty" })
				.sum("currentinput").finish();
		// Logs the filter list used, to help trace why a planned output bill was or was not
		// counted.
		logger.info("cad_plannedoutputbill取值条件" + qFilters);
		return qtyDataSet;
	}
}
