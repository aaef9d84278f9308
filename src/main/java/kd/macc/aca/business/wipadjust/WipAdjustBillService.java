/*
 * Sends work-in-process cost adjustment bills (aca_wipadjustbill) to the inventory costing service
 * as standard cost difference adjustment bills, and keeps the matching calculation result bills
 * (aca_calcresult) in step. The two push methods first use getCostRecordInfo to find each cost
 * object's latest completion entry and cost record. They then build one parameter map for each
 * non-zero row, make a single buildCostAdjustBill call, and write the returned ids and bill
 * numbers back onto the rows. The unaudit and delete methods read those stored ids to reverse or
 * remove the linked bills, and they return the source bills whose linked bills remain. The
 * calc-result methods add or reverse start and END adjustments, then recompute cumulative unit
 * costs and shares.
 */
package kd.macc.aca.business.wipadjust;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.common.constants.WipAdjustConstants;
import kd.macc.aca.common.constants.WipAdjustSubItem;
import kd.macc.aca.common.helper.WipAdjustHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品成本调整单下推业务服务类
 */
public class WipAdjustBillService {

	private final static Log logger = LogFactory.getLog(WipAdjustBillService.class);

	/**
	 * 下推产生标准成本差异调整单
	 *
	 * @param orgIds
	 *            核算组织列表
	 * @param ids
	 *            在产品成本调整单IDS
	 * @return 下推执行结果消息
	 */
	public Map<String, String> pushWipAdjustBill(Set<Long> orgIds, List<Long> ids) {

		// Result holder. Its key is "success" or "fail" with a localized message. It stays empty
		// when no row yields a parameter.
		Map<String, String> map = new HashMap<>(16);
		// Only the listed fields are loaded. They include subadjustid and subadjustbillno so that
		// the returned links can be written onto the rows and saved at the end.
		QFilter filter = new QFilter("id", "in", ids);
		String selectProps = "id,billno,billstatus,org,costcenter,costaccount,bookdate,period,currency,"
				+ "costobject,matauxpty,material,unit,entryentity,entryentity.seq,entryentity.element,"
				+ "entryentity.subelement,entryentity.adjustamt,entryentity.outsourcetype,entryentity.subadjustid"
				+ ",entryentity.subadjustbillno";
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("aca_wipadjustbill", selectProps,
				new QFilter[] { filter });

		// Filled by getCostRecordInfo: cost object id to the chosen source bill entry id, and
		// "costAccountId@sourceEntryId" to inventory-side field values. Both maps are read back by
		// getCostAdjustParam.
		Map<Long, Long> costObjAndSourceBillMap = new HashMap<>(16);
		Map<String, Map<String, Object>> costObjAndRecordMap = new HashMap<>();
		this.getCostRecordInfo(costObjAndSourceBillMap, costObjAndRecordMap, sourceBills, orgIds);

		// 参数集合
		Set<Map<String, Object>> params = this.getCostAdjustParam(sourceBills, costObjAndSourceBillMap,
				costObjAndRecordMap);

		// Empty params mean there are no bills, or every row amount is zero. The remote service is
		// then never called, and an empty map is returned.
		if (params.size() > 0) {
			// 保存单据
			try (TXHandle h = TX.required()) {
				// The remote call and the later save share the transaction from TX.required. The
				// whole parameter set goes in one call, and the reply is keyed by
				// "sourceBillId_diffType_createType".
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) DispatchServiceHelper
						.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildCostAdjustBill",
								new Object[] { params });
				// A null reply ends the method with a "fail" message before any row is changed or
				// saved.
				if (result == null) {
					map.put("fail", ResManager.loadKDString("对接存货核算系统失败。", "WipAdjustBillService_0",
							"macc-aca-business", new Object[0]));
					logger.error("对接存货核算系统失败，返回null");
					return map;
				}
				// The full reply is logged as JSON so that keys which fail to match can be traced.
				logger.info("对接存货系统，返回结果：" + SerializationUtils.toJsonString(result));
				// 下推成功失败提示语
				Set<DynamicObject> failFinishDiffs = new HashSet<>();
				Set<DynamicObject> failEntryRows = new HashSet<>();
				// Must equal the "difftype" value put into each parameter by getCostAdjustParam,
				// or no reply key will ever match.
				String diffType = "B";// 差异类型 A:差异分摊 B:调整 ,
				// The initial map is replaced for every row by the lookup below.
				Map<String, Object> adjustInfo = new HashMap<>(16);
				for (DynamicObject sourceBill : sourceBills) {

					String sourcebill = sourceBill.getString("id");
					DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
					// Zero and null amounts are skipped here the same way getCostAdjustParam skips
					// them. Rows that produced no parameter are therefore not counted as missing
					// replies.
					for (DynamicObject wipEntry : entryentity) {
						// 金额为0的不生成差异调整单
						BigDecimal adjustamt = wipEntry.get("adjustamt") == null ? BigDecimal.ZERO
								: (BigDecimal) wipEntry.get("adjustamt");
						if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						// Builds the same create type that went into the parameter. For example,
						// bill id 1001 with outsourcetype "B" gives key "1001_B_WW-A2", and a
						// blank outsourcetype gives "1001_B_D1". All rows of one bill with the
						// same create type share one key, so they all receive the same id and bill
						// number.
						String createType = getCreateType(wipEntry.getString("outsourcetype"));
						// sourcebill_difftype_createtype
						String keyBillid = sourcebill + "_" + diffType + "_" + createType;
						// 返回成本差异调整单内码
						adjustInfo = result.get(keyBillid);
						// A missing reply key leaves the row's link fields unchanged. The bill and
						// the row are counted for the message.
						if (adjustInfo == null) {
							failFinishDiffs.add(sourceBill);
							failEntryRows.add(wipEntry);
							continue;
						}
						wipEntry.set("subadjustid", adjustInfo.get("id"));
						wipEntry.set("subadjustbillno", adjustInfo.get("billno"));
					}
				}

				// The success text is kept unless some row got no reply. In that case it is logged
				// and replaced by a text carrying the number of distinct bills and rows, and it is
				// still stored under "success".
				String msg = ResManager.loadKDString("下推成功!", "WipAdjustBillService_1", "macc-aca-business", new Object[0]);

				if (!failFinishDiffs.isEmpty()) {
					logger.info(msg);
					msg = String.format(ResManager.loadKDString("对接存货核算系统结束。%1$s张单据共%2$s行分录没有收到返回的成本调整单内码。",
							"WipAdjustBillService_4", "macc-aca-business", new Object[0]), failFinishDiffs.size(),
							failEntryRows.size());
				}
				map.put("success", msg);
				// Every loaded bill is updated, including bills none of whose rows changed.
				SaveServiceHelper.update(sourceBills);
			}
			return map;
		}
		return map;
	}

	/**
	 * 在产品成本调整单-分部分项下推产生标准成本差异调整单
	 *
	 * @param orgIds
	 *            核算组织列表
	 * @param ids
	 *            在产品成本调整单IDS
	 * @return 下推执行结果消息
	 */
	public Map<String, String> pushWipSubItemAdjustBill(Set<Long> orgIds, List<Long> ids) {
		// Follows the same flow as pushWipAdjustBill, but the rows come from subitementry. The
		// amount, outsourcetype and link fields use the sitem-prefixed names.
		Map<String, String> map = new HashMap<>(16);
		QFilter filter = new QFilter("id", "in", ids);
		String selectProps = "id,billno,billstatus,org,costcenter,costaccount,bookdate,period,currency,"
				+ "costobject,matauxpty,material,unit,subitementry,subitementry.seq,subitementry.sitemelement,"
				+ "subitementry.sitemsubelement,subitementry.sitemadjamt,subitementry.sitemoutsourcetype,"
				+ "subitementry.sitemadjustid,subitementry.sitemadjustbillno";
		// The subitementry fields, including both link fields, are loaded so the reply can be
		// written back and saved.
		DynamicObject[] sourceBills = BusinessDataServiceHelper.load("aca_wipadjustbill", selectProps,
				new QFilter[] { filter });
		Map<Long, Long> costObjAndSourceBillMap = new HashMap<>(16);
		Map<String, Map<String, Object>> costObjAndRecordMap = new HashMap<>(16);
		this.getCostRecordInfo(costObjAndSourceBillMap, costObjAndRecordMap, sourceBills, orgIds);
		// 参数集合
		Set<Map<String, Object>> params = this.getCostAdjustParamSub(sourceBills, costObjAndSourceBillMap,
				costObjAndRecordMap);
		// Nothing is sent when every sub-item amount is zero or there are no bills, and the method
		// returns an empty map.
		if (params.size() > 0) {
			// 保存单据
			try (TXHandle h = TX.required()) {
				// Same single remote call and reply key format as the non-sub-item push. The
				// parameters here come from getCostAdjustParamSub.
				@SuppressWarnings("unchecked")
				Map<String, Map<String, Object>> result = (Map<String, Map<String, Object>>) DispatchServiceHelper
						.invokeBizService("fi", "cal", "CalStandardCostDiffBillService", "buildCostAdjustBill",
								new Object[] { params });
				if (result == null) {
					map.put("fail", ResManager.loadKDString("对接存货核算系统失败。", "WipAdjustBillService_0",
							"macc-aca-business", new Object[0]));
					logger.error("对接存货核算系统失败，返回null");
					return map;
				}
				logger.info("对接存货系统，返回结果：" + SerializationUtils.toJsonString(result));
				// 下推成功失败提示语
				Set<DynamicObject> failFinishDiffs = new HashSet<>();
				Set<DynamicObject> failEntryRows = new HashSet<>();
				// Must match the "difftype" value set in getCostAdjustParamSub.
				String diffType = "B";// 差异类型 A:差异分摊 B:调整 ,
				Map<String, Object> adjustInfo = new HashMap<>(16);
				for (DynamicObject sourceBill : sourceBills) {

					String sourcebill = sourceBill.getString("id");
					DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("subitementry");
					// Skips the same zero rows that getCostAdjustParamSub skips, so they are not
					// reported as missing replies.
					for (DynamicObject wipEntry : entryentity) {
						// 金额为0的不生成差异调整单
						BigDecimal adjustamt = wipEntry.get("sitemadjamt") == null ? BigDecimal.ZERO
								: (BigDecimal) wipEntry.get("sitemadjamt");
						if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
							continue;
						}
						// Reply key example: bill id 1001 with sitemoutsourcetype "A" gives
						// "1001_B_WW-A1".
						String createType = getCreateType(wipEntry.getString("sitemoutsourcetype"));
						// sourcebill_difftype_createtype
						String keyBillid = sourcebill + "_" + diffType + "_" + createType;
						// 返回成本差异调整单内码
						adjustInfo = result.get(keyBillid);
						if (adjustInfo == null) {
							failFinishDiffs.add(sourceBill);
							failEntryRows.add(wipEntry);
							continue;
						}
						// The returned id and bill number are stored on the sub-item row.
						// unauditCostAdjustBill and deleteCostAudit later read sitemadjustid from
						// here.
						wipEntry.set("sitemadjustid", adjustInfo.get("id"));
						wipEntry.set("sitemadjustbillno", adjustInfo.get("billno"));
					}
				}

				String msg = ResManager.loadKDString("下推成功!", "WipAdjustBillService_1", "macc-aca-business", new Object[0]);

				if (!failFinishDiffs.isEmpty()) {
					logger.info(msg);
					msg = String.format(ResManager.loadKDString("对接存货核算系统结束。%1$s张单据共%2$s行分录没有收到返回的成本调整单内码。",
							"WipAdjustBillService_4", "macc-aca-business", new Object[0]), failFinishDiffs.size(),
							failEntryRows.size());
				}
				map.put("success", msg);
				// Persists the sub-item links for all loaded bills inside the same transaction.
				SaveServiceHelper.update(sourceBills);
			}
			return map;
		}
		return map;
	}

	/**
	 * 获取财务成本对象的当前期间-当前期间的开工信息
	 *
	 * @param costObjAndSourceBillMap
	 *            输出：<成本对象,完工入库来源单据分录ID>
	 * @param costObjAndRecordMap
	 *            输出：<成本账簿@来源单据分录ID,成本记录信息>
	 * @param orgIds
	 *            组织Ids
	 */
	private void getCostRecordInfo(Map<Long, Long> costObjAndSourceBillMap,
			Map<String, Map<String, Object>> costObjAndRecordMap, DynamicObject[] sourceBills, Set<Long> orgIds) {
		// Gathers the distinct cost objects, periods, cost centers and cost accounts across all
		// bills. These sets drive both queries below.
		Set<Long> costObjectIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> costCenterIds = new HashSet<>(16);
		Set<Long> costAccountIds = new HashSet<>(16);
		Map<Long, Long> costAccountAndPeriod = new HashMap<>(16);
		for (DynamicObject sourceBill : sourceBills) {
			Long costAccountId = sourceBill.getLong("costaccount.id");
			Long periodId = sourceBill.getLong("period.id");
			costObjectIds.add(sourceBill.getLong("costobject.id"));
			periodIds.add(periodId);
			costCenterIds.add(sourceBill.getLong("costcenter.id"));
			costAccountIds.add(costAccountId);
			// Only the first bill's period is kept for each cost account. A later bill on the same
			// account but in another period is filtered by the first period's end date.
			costAccountAndPeriod.putIfAbsent(costAccountId, periodId);
		}
		// Loads begin and end dates of every referenced period. Only enddate is used, as the upper
		// bound on completion book dates.
		QFilter pfilter = new QFilter("id", "in", periodIds);
		DynamicObjectCollection periodObjs = QueryServiceHelper.query("bd_period", "id, begindate, enddate",
				new QFilter[] { pfilter });
		Map<Long, DynamicObject> periodMap = new HashMap<>(16);
		periodObjs.forEach(e -> {
			periodMap.putIfAbsent(e.getLong("id"), e);
		});
		QFilter qfFacAll = null;
		// Builds one filter per cost account and ORs them together. Each filter requires org in
		// orgIds, cost center and cost object within the bills' sets, appnum "aca", and a book
		// date on or before that account's period end date.
		for (Long costAccountId : costAccountIds) {
			Long periodId = costAccountAndPeriod.get(costAccountId);
			QFilter qfFac = new QFilter("org", "in", orgIds);
			qfFac.and(new QFilter("costcenter", "in", costCenterIds));
			DynamicObject periodTemp = periodMap.get(periodId);
			// An account whose period row was not found adds no condition.
			if (periodTemp == null) {
				continue;
			}
			qfFac.and("bookdate", "<=", periodTemp.getDate("enddate"));
			qfFac.and(new QFilter("entryentity.costobject", "in", costObjectIds));
			qfFac.and(new QFilter("appnum", "=", "aca"));
			if (qfFacAll == null) {
				qfFacAll = qfFac;
			} else {
				qfFacAll.or(qfFac);
			}
		}
		// The cost object and quantity come from the completion bill's entry rows, aliased so the
		// Row getters below can use short names.
		String selectFields = "org,bookdate,auditdate,nsrcauditdate,costcenter,entryentity.costobject AS costobject,"
				+ "entryentity.qty AS qty,warehouse,location,wareinorg,sourcebill,sourcebillentry,"
				+ "batch as lot,"
				+ "entryentity.costobject.srcbillnumber AS scrbillnum,entryentity.costobject.srcbillrow AS srcbillrow";

		// Rows are sorted by newest book date, then newest nsrcauditdate, then largest quantity.
		// The first row seen for each cost object is therefore the latest and largest completion.
		DataSet factedOut = QueryServiceHelper
				.queryDataSet(
						"kd.macc.aca.business.wipadjust.WipAdjustBillService.pushWipAdjustBill_1",
						"cad_factnedoutputbill", selectFields, new QFilter[] { qfFacAll }, null)
				.orderBy(new String[] { "bookdate desc", "nsrcauditdate desc", "qty desc" });
		Set<Long> bizbillIds = new HashSet<>(16);
		while (factedOut.hasNext()) {
			Row row = factedOut.next();
			Long costObjectid = row.getLong("costobject");
			Long sourcebillentry = row.getLong("sourcebillentry");
			// First row wins for each cost object. For example, if cost object 7 appears on entry
			// 55 with the later book date and entry 40 with an earlier one, only 55 is kept and
			// queried.
			if (costObjAndSourceBillMap.containsKey(costObjectid)) {
				continue;
			} else {
				bizbillIds.add(sourcebillentry);
			}
			costObjAndSourceBillMap.putIfAbsent(costObjectid, sourcebillentry);
		}
		// The DataSet is closed before the second query.
		factedOut.close();

		String fields = "id,entry.id entryid,billno,entry.seq entryseq,calorg, storageorgunit, bookdate, costaccount,"
				+ " entry.warehouse AS warehouse, entry.location AS location, entry.assist AS assist,"
				+ "entry.lot AS lot,entry.configuredcode AS configuredcode,entry.tracknumber AS tracknumber,"
				+ " entry.invtype AS invtype, entry.invstatus AS invstatus,"
				+ "entry.ownertype AS ownertype, entry.owner AS owner, entry.project AS project,"
				+ "entry.bizbillentryid AS bizbillentryid";
		// Cost records are limited to the calculation orgs and the completion source entries
		// chosen above.
		QFilter qfRecord = new QFilter("calorg", "in", orgIds);
		qfRecord.and(new QFilter("entry.bizbillentryid", "in", bizbillIds));
		// Sorted newest book date first, so the putIfAbsent below keeps the most recent cost
		// record for each key.
		DataSet costRecord = QueryServiceHelper
				.queryDataSet("kd.macc.aca.common.helper.WipAdjustHelper.pushCalStandardCostDiffBill_2",
						"cal_costrecord_subentity", fields, new QFilter[] { qfRecord }, null)
				.orderBy(new String[] { "bookdate desc" });
		String dataKey = "";
		while (costRecord.hasNext()) {
			Row row = costRecord.next();
			Long bizBillentryId = row.getLong("bizbillentryid");
			Long costAccountId = row.getLong("costaccount");
			// Key format "costAccountId@bizEntryId", for example "3@55". getCostAdjustParam
			// rebuilds the same format from the bill's cost account and the entry chosen for its
			// cost object.
			dataKey = String.format("%s@%s", costAccountId, bizBillentryId);
			Map<String, Object> srcInfo = new HashMap<>(16);
			srcInfo.put("storageorgunit", row.get("storageorgunit"));
			srcInfo.put("warehouse", row.get("warehouse"));
			srcInfo.put("location", row.get("location"));
			srcInfo.put("invtype", row.get("invtype"));
			srcInfo.put("invstatus", row.get("invstatus"));
			srcInfo.put("ownertype", row.get("ownertype"));
			srcInfo.put("owner", row.get("owner"));
			srcInfo.put("project", row.get("project"));
			srcInfo.put("configuredcode", row.get("configuredcode"));
			srcInfo.put("tracknumber", row.get("tracknumber"));
			srcInfo.put("lot", row.get("lot"));
			srcInfo.put("assist", row.get("assist"));
			// The cost record's own bill number, entry sequence and ids are stored as the
			// inventory bill reference. Every map built here therefore contains "invbillnum".
			srcInfo.put("invbillnum", row.get("billno"));
			srcInfo.put("inventryseq", row.get("entryseq"));
			srcInfo.put("invbillentryid", row.get("entryid"));
			srcInfo.put("invbillid", row.get("id"));
			srcInfo.put("invbizentityobject", "cal_costrecord_subentity");
			// Duplicates for one key are dropped, keeping the newest record.
			costObjAndRecordMap.putIfAbsent(dataKey, srcInfo);
		}
		costRecord.close();

	}

	/**
	 * Collects the non-null invbillentryid of every info map and hands them to setInvInfo, which
	 * overwrites the bill number, sequence and entity fields in place.
	 */
	private void loadInvBillNos(Map<Long, Map<String, Object>> invbillInfo) {
		Set<Long> srcEntryIds = new HashSet<>();
		for (Map.Entry<Long, Map<String, Object>> entry : invbillInfo.entrySet()) {
			Long entryId = (Long) entry.getValue().get("invbillentryid");
			if (entryId != null) {
				srcEntryIds.add(entryId);
			}
		}
		this.setInvInfo(srcEntryIds, invbillInfo);
	}

	/**
	 * Looks up the given entry ids in two inbound bill entities and stamps each info map with bill
	 * number, entry sequence and source entity name.
	 */
	private void setInvInfo(Set<Long> srcEntryIds, Map<Long, Map<String, Object>> invbillInfo) {
		Map<Long, String> billNos = new HashMap<>(16);
		Map<Long, Integer> entrySeqs = new HashMap<>(16);
		Map<String, String> invBizObjects = new HashMap<>(16);

		QFilter idQf = new QFilter("billentry.id", "in", srcEntryIds);
		// Each query adds a constant column naming its own entity, so after the union every row
		// still shows where it came from.
		DataSet dataSetOmc = QueryServiceHelper.queryDataSet(getClass().getName() + ".setInvInfo",
				"im_mdc_omcmplinbill",
				"id, billno, billentry.id entryid, billentry.seq seq,'im_mdc_omcmplinbill' invbizentityobject",
				new QFilter[] { idQf }, null);
		DataSet dataSetMft = QueryServiceHelper.queryDataSet(getClass().getName() + ".setInvInfo",
				"im_mdc_mftmanuinbill",
				"id, billno, billentry.id entryid, billentry.seq seq,'im_mdc_mftmanuinbill' invbizentityobject",
				new QFilter[] { idQf }, null);
		// The second DataSet is projected onto the first one's field order so that the union's
		// columns line up.
		DataSet dataSetInv = dataSetOmc.union(dataSetMft.select(dataSetOmc.getRowMeta().getFieldNames()));

		while (dataSetInv.hasNext()) {
			Row row = dataSetInv.next();
			Long billId = row.getLong("id");
			Long entryId = row.getLong("entryid");
			String billNo = row.getString("billno");
			Integer seq = row.getInteger("seq");
			String invbizentityobject = row.getString("invbizentityobject");
			// The entity name is keyed by "billId@entryId" because the same bill id alone cannot
			// tell apart entries taken from the two sources.
			String invbizentityobjectKey = String.format("%s@%s", billId, entryId);
			billNos.put(billId, billNo);
			entrySeqs.put(entryId, seq);
			invBizObjects.put(invbizentityobjectKey, invbizentityobject);
		}

		// Every map is overwritten. One whose bill or entry was not found gets null in all three
		// fields.
		for (Map.Entry<Long, Map<String, Object>> entry : invbillInfo.entrySet()) {
			Long billId = (Long) entry.getValue().get("invbillid");
			Long entryId = (Long) entry.getValue().get("invbillentryid");
			String invbizentityobjectKey = String.format("%s@%s", billId, entryId);
			entry.getValue().put("invbillnum", billNos.get(billId));
			entry.getValue().put("inventryseq", entrySeqs.get(entryId));
			entry.getValue().put("invbizentityobject", invBizObjects.get(invbizentityobjectKey));
		}
	}

	/*
	 * 更新计算结果单.
	 */
	public void toCalcResult(List<Long> idList) {
		// Loads complete bills through the entity metadata, since later steps read fields not
		// loaded elsewhere, such as adjusttype, adjustqty, subentryentity and subitemjson_tag.
		MainEntityType billType = EntityMetadataCache.getDataEntityType("aca_wipadjustbill");
		DynamicObject[] res = BusinessDataServiceHelper.load(idList.toArray(), billType);
		List<DynamicObject> calcResultUpdateList = new ArrayList<>();
		List<DynamicObject> calcResultAddList = new ArrayList<>();
		// Existing calculation results are keyed by getKeyStr. Each bill then either updates a
		// match or builds a new result.
		Map<String, DynamicObject> calcResultMap = this.getCalcResultMapInfo(res);
		for (DynamicObject bizBill : res) {
			this.setCalcResultInfo(bizBill, calcResultUpdateList, calcResultAddList, calcResultMap);
		}

		// Only the first bill's adjusttype decides whether END processing runs for the whole
		// batch. It subtracts each row's end adjustments from the cumulative totals and recomputes
		// unit costs and shares.
		if (res.length > 0 && "END".equals(res[0].getString("adjusttype"))) {
			for (DynamicObject dyn : calcResultAddList) {
				this.dealSumComplete(dyn);
			}
			for (DynamicObject dyn : calcResultUpdateList) {
				this.dealSumComplete(dyn);
			}
		}
		// Updated results and new results are saved in two separate calls, and an empty list
		// causes no save.
		if (!CadEmptyUtils.isEmpty(calcResultUpdateList)) {
			SaveServiceHelper.save(calcResultUpdateList.toArray(new DynamicObject[0]));
		}
		if (!CadEmptyUtils.isEmpty(calcResultAddList)) {
			SaveServiceHelper.save(calcResultAddList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Turns the end adjustments on each row into reductions of the period-to-date and year-to-date
	 * completion totals, then recomputes the ratios from the reduced values.
	 */
	private void dealSumComplete(DynamicObject dyn) {
		DynamicObjectCollection calcResultEntryEntitys = dyn.getDynamicObjectCollection("entryentity");
		Long currencyId = dyn.getLong("currency.id");
		// 从累计完工数量、金额中扣减期末调整
		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			// The same end adjustment is subtracted from both the cumulative and year-to-date
			// columns. For example, sumcomqty 100 with endadjqty 10 becomes 90, and yearsumcomqty
			// 150 becomes 140.
			this.setSubtractCol(calcResultEntryEntity, "endadjqty", "sumcomqty", null);
			this.setSubtractCol(calcResultEntryEntity, "endadjamt", "sumcomamount", null);
			this.setSubtractCol(calcResultEntryEntity, "endadjqty", "yearsumcomqty", null);
			this.setSubtractCol(calcResultEntryEntity, "endadjamt", "yearsumcomamount", null);
		}

		this.recalSumComplete(calcResultEntryEntitys, currencyId);
	}

	/**
	 * Recomputes unit cost for every row and, for non-final rows, their share of the final row's
	 * quantity. It uses the currency's price precision.
	 */
	private void recalSumComplete(DynamicObjectCollection calcResultEntryEntitys, Long currencyId) {
		// 重新计算累计占比，累计单位成本。
		Map<Long, Integer> currencyPrecMap = Maps.newHashMapWithExpectedSize(16);
		if (currencyId != null && !(currencyPrecMap.containsKey(currencyId))) {
			DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(currencyId);
			if (dyo != null) {
				currencyPrecMap.put(currencyId, dyo.getInt("priceprecision"));
			} else {
				currencyPrecMap.put(currencyId, 0);
			}
		}
		int priceprecision = 0;
		if (currencyId != null && currencyPrecMap.containsKey(currencyId)) {
			priceprecision = currencyPrecMap.get(currencyId);
		}

		// The final result row's quantities are the denominators for the shares. If no such row
		// exists they stay zero and all shares become zero. If several exist, the last one wins.
		BigDecimal proSumQty = BigDecimal.ZERO;
		BigDecimal proYearSumQty = BigDecimal.ZERO;
		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			if ("finalResult".equals(calcResultEntryEntity.get("type"))) {
				proSumQty = BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("sumcomqty"));
				proYearSumQty = BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomqty"));
			}
		}

		for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
			BigDecimal sumcomqty = BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("sumcomqty"));
			BigDecimal yearsumcomqty = BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomqty"));
			// Unit cost is amount divided by quantity, rounded HALF_UP to the price precision, and
			// zero when quantity is zero. For example, 100 / 3 at precision 2 gives 33.33.
			calcResultEntryEntity.set("sumcomunitcost",
					sumcomqty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
							: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("sumcomamount"))
									.divide(sumcomqty, priceprecision, RoundingMode.HALF_UP));
			calcResultEntryEntity.set("yearsumcomunitcost",
					yearsumcomqty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
							: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomamount"))
									.divide(yearsumcomqty, priceprecision, RoundingMode.HALF_UP));
			// Shares are skipped on the final row itself. For example, row quantity 30 over final
			// quantity 120 gives 0.2500000000, at a fixed 10 decimals.
			if (!"finalResult".equals(calcResultEntryEntity.get("type"))) {
				calcResultEntryEntity.set("sumcomuse", proSumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
						: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("sumcomqty")).divide(proSumQty,
								10, RoundingMode.HALF_UP));
				calcResultEntryEntity
						.set("yearsumcomuse",
								proYearSumQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
										: BigDecimalUtil.getOrZero(calcResultEntryEntity.getBigDecimal("yearsumcomqty"))
												.divide(proYearSumQty, 10, RoundingMode.HALF_UP));
			}
		}
	}

	/**
	 * Subtracts the source column, or srcVal when given, from the target column. Nulls count as
	 * zero. For example, target 50 with source 8 stores 42.
	 */
	private void setSubtractCol(DynamicObject dyn, String sourceCol, String targetCol, BigDecimal srcVal) {
		BigDecimal targetVal = BigDecimalUtil.getOrZero(dyn.getBigDecimal(targetCol));
		// srcVal为null时取来源列的值
		BigDecimal sourceVal = srcVal == null ? BigDecimalUtil.getOrZero(dyn.getBigDecimal(sourceCol)) : srcVal;
		BigDecimal subtractVal = targetVal.subtract(sourceVal);
		// A difference that BigDecimalUtil.isOutOfRange reports is replaced by zero rather than
		// stored.
		if (BigDecimalUtil.isOutOfRange(subtractVal)) {
			subtractVal = BigDecimal.ZERO;
		}
		dyn.set(targetCol, subtractVal);
	}

	/**
	 * 目标列支持+=
	 */
	private void setAddCol(DynamicObject dyn, String sourceCol, String targetCol) {
		// Null is read as zero on both sides. The source column is left as is, and callers such as
		// updateCalcResultBill clear it afterwards.
		BigDecimal targetVal = BigDecimalUtil.getOrZero(dyn.getBigDecimal(targetCol));
		BigDecimal sourceVal = BigDecimalUtil.getOrZero(dyn.getBigDecimal(sourceCol));
		dyn.set(targetCol, targetVal.add(sourceVal));
	}

	/**
	 * 反审核成本调整单
	 * 
	 * @param dataEntities
	 * @return 关联成本调整单仍为已审核状态的在产品成本调整单
	 */
	public Set<Long> unauditCostAdjustBill(List<ExtendedDataEntity> dataEntities) {
		// Maps each linked cost adjustment id to the bill holding it. If two bills link the same
		// id, the later bill overwrites the entry.
		Set<Long> srcFailWipIds = new HashSet<>(16);
		Set<Long> adjustBillIdSet = new HashSet<>(16);
		Map<Long, Long> wipAdjustMap = new HashMap<>(16);
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				Long adjustBill = entry.getLong("subadjustid");
				// Rows with id 0 carry no link and are skipped. Both the main rows and the
				// sub-item rows are scanned.
				if (adjustBill != 0) {
					adjustBillIdSet.add(adjustBill);
					wipAdjustMap.put(adjustBill, bill.getLong("id"));
				}
			}
			DynamicObjectCollection subitementry = bill.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				Long adjustBill = entry.getLong("sitemadjustid");
				if (adjustBill != 0) {
					adjustBillIdSet.add(adjustBill);
					wipAdjustMap.put(adjustBill, bill.getLong("id"));
				}
			}
		}
		// Reads the current status of every linked cost adjustment bill.
		DynamicObjectCollection adjustBills = WipAdjustHelper.getCostAdjustBills(adjustBillIdSet);
		// 记录需要反审核的成本调整单
		if (adjustBills.size() > 0) {
			Set<Long> allCostAdjustIds = new HashSet<>();
			Set<Long> costAdjustIds = new HashSet<>(16);
			for (DynamicObject obj : adjustBills) {
				Long costAdjustId = obj.getLong("id");
				allCostAdjustIds.add(costAdjustId);
				// Only bills in status "C" are sent for unaudit. The others are still recorded for
				// the status check after the unaudit.
				if (StringUtils.equals("C", obj.getString("billstatus"))) {
					costAdjustIds.add(costAdjustId);
				}
			}
			// If no linked bill has status "C", there is nothing to unaudit and an empty set is
			// returned.
			if (costAdjustIds.isEmpty()) {
				if (!allCostAdjustIds.isEmpty()) {
					logger.info(String.format("找到了关联的%s张成本调整单，均不是已审核状态，无需反审核。", allCostAdjustIds.size()));
				}
				return srcFailWipIds;
			}
			// 反审核成本调整单
			OperateOption option = OperateOption.create();
			// Both option flags are passed as the string "true" to the unaudit operation on
			// cal_costadjust_subentity.
			option.setVariableValue("ishasright", "true");
			option.setVariableValue("unwriteoff", "true");
			OperationResult unauditResult = OperationServiceHelper.executeOperate("unaudit",
					"cal_costadjust_subentity", costAdjustIds.toArray(), option);
			logger.info(String.format("反审核成本调整单%s张，成功%s张", costAdjustIds.size(),
					unauditResult.getSuccessPkIds().size()));
			// All linked bills are queried again. Any that still have status "C" after the
			// operation are reported through the id of the bill that links them.
			QFilter adjustidQF = new QFilter("id", "in", allCostAdjustIds);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".unAuditCostAdjustBill",
					"cal_costadjust_subentity", "id,billno,billstatus", new QFilter[] { adjustidQF },
					null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					if (StringUtils.equals("C", row.getString("billstatus"))) {
						Long costAdjustId = row.getLong("id");
						srcFailWipIds.add(wipAdjustMap.get(costAdjustId));
					}
				}
			}
		}
		// Also reached with an empty set when no linked bill was found.
		return srcFailWipIds;
	}

	/**
	 * 删除成本调整单
	 * 
	 * @param dataEntities
	 * @return 删除失败的在产品成本调整单
	 */
	public Set<Long> deleteCostAudit(DynamicObject[] dataEntities) {
		// 记录删除失败的在产品成本调整单
		Set<Long> failWipIds = new HashSet<>(16);
		// 记录需要删除的成本调整单
		Set<Long> costAdjustIds = new HashSet<>();
		// Maps each cost adjustment id to the bill that linked it, so that failures can be
		// reported in terms of the source bills.
		Map<Long, Long> adjustIdAndWipId = new HashMap<>(16);
		for (DynamicObject bill : dataEntities) {
			DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				Long adjustBill = entry.getLong("subadjustid");
				// Null and zero ids mean no link, for both the main rows and the sub-item rows.
				if (adjustBill != null && Long.compare(0L, adjustBill) != 0) {
					costAdjustIds.add(adjustBill);
					adjustIdAndWipId.put(adjustBill, bill.getLong("id"));
				}
			}
			DynamicObjectCollection subitementry = bill.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				Long adjustBill = entry.getLong("sitemadjustid");
				if (adjustBill != null && Long.compare(0, adjustBill) != 0) {
					costAdjustIds.add(adjustBill);
					adjustIdAndWipId.put(adjustBill, bill.getLong("id"));
				}
			}
		}
		// With no linked bills, nothing is deleted and an empty set is returned.
		if (costAdjustIds.isEmpty()) {
			logger.info("没有找到需要同步删除的成本调整单");
			return failWipIds;
		}
		// 删除成本调整单
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cal_costadjust_subentity"),
				costAdjustIds.toArray());
		// 查询删除失败的在产品成本调整单
		int failAdjustCount = 0;
		// Any linked bill still found after the delete counts as a failure, and the bill that
		// linked it is added to the result.
		QFilter adjustidQF = new QFilter("id", "in", costAdjustIds);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".deleteCostAudit",
				"cal_costadjust_subentity", "id,billno,billstatus", new QFilter[] { adjustidQF },
				null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long costAdjustId = row.getLong("id");
				Long wipId = adjustIdAndWipId.get(costAdjustId);
				failWipIds.add(wipId);
				failAdjustCount += 1;
			}
		}
		// The success count is the number of ids sent minus the number still found. For example, 5
		// sent and 1 found logs 4 and 1.
		logger.info(String.format("成功删除成本调整单%s张，失败%s张", costAdjustIds.size() - failAdjustCount, failAdjustCount));
		return failWipIds;
	}

	private String getKeyStr(DynamicObject dy) {
	    // Builds "org@costAccount@costCenter@period@costObject", for example "1@2@3@4@5". The same
	    // key is built from source bills and from calculation results, so the two can be matched.
	    Long org = dy.getLong("org.id");
		Long costAccount = dy.getLong("costaccount.id");
		Long period = dy.getLong("period.id");
		Long costObj = dy.getLong("costobject.id");
		Long costCenter = dy.getLong("costcenter.id");
		return String.format("%s@%s@%s@%s@%s", org, costAccount, costCenter, period, costObj);
	}

	/*
	 * 更新计算结果单.
	 * 
	 * @param dataEntities 在产品成本调整单
	 */
	public void updateCalcResultBill(DynamicObject[] dataEntities, String adjustType) {
		// Collects the distinct header values and each bill's full key. The IN filters below match
		// each field on its own, so results are re-checked against the full key.
		Set<Long> costAccountIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> costCenterIds = new HashSet<>(16);
		Set<Long> costobjectIds = new HashSet<>(16);
		Set<String> keySet = new HashSet<>(16);
		for (DynamicObject bizBill : dataEntities) {
			Long orgId = bizBill.getLong("org.id");
			Long costAccountId = bizBill.getLong("costaccount.id");
			Long periodId = bizBill.getLong("period.id");
			Long costobjectId = bizBill.getLong("costobject.id");
			Long costCenterId = bizBill.getLong("costcenter.id");
			costAccountIds.add(costAccountId);
			periodIds.add(periodId);
			orgIds.add(orgId);
			costCenterIds.add(costCenterId);
			costobjectIds.add(costobjectId);
			keySet.add(this.getKeyStr(bizBill));
		}
		// These filters can return results for combinations that no bill has, for example one
		// bill's org with another bill's period.
		QFilter[] filters = new QFilter[] { new QFilter("org", "in", orgIds),
				new QFilter("period", "in", periodIds), new QFilter("costaccount", "in", costAccountIds),
				new QFilter("costobject", "in", costobjectIds), new QFilter("costcenter", "in", costCenterIds) };

		String selectFields = "id,org,costcenter,costaccount,period,costobject,currency,entryentity,entryentity.endadjqty,"
				+ "entryentity.endadjamt,entryentity.startadjqty,entryentity.startadjamt,entryentity.type,entryentity.sumcomqty,"
				+ "entryentity.sumcomuse,entryentity.sumcomunitcost,entryentity.sumcomamount,entryentity.yearsumcomqty,"
				+ "entryentity.yearsumcomuse,entryentity.yearsumcomunitcost,entryentity.yearsumcomamount,subdetail.selement,subdetail.ssubelement,"
				+ "subdetail.spdstartadjamt,subdetail.spdendadjamt,subdetail.spdsumcomamt,subdetail.spdyearcomamt";

		// Loads the cumulative, adjustment and sub-item columns that the reversal below reads and
		// writes.
		DynamicObject[] bills = BusinessDataServiceHelper.load("aca_calcresult", selectFields, filters);
		List<DynamicObject> calcResultList = new ArrayList<>(bills.length);
		for (DynamicObject dy : bills) {
			if (dy == null) {
				continue;
			}
			String keyStr = this.getKeyStr(dy);
			// Keeps only results whose full key equals some bill's key.
			if (!keySet.contains(keyStr)) {
				continue;
			}
			calcResultList.add(dy);
		}
		if (!CadEmptyUtils.isEmpty(calcResultList)) {
			for (DynamicObject calcResult : calcResultList) {
				DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
				for (DynamicObject obj : entryEntity) {
					DynamicObjectCollection subdetail = obj.getDynamicObjectCollection("subdetail");
					// For END, each end adjustment is added back into the period and year
					// cumulative totals and then cleared. This undoes the subtraction done by
					// dealSumComplete and setSubItemRow.
					if ("END".equalsIgnoreCase(adjustType)) {
						this.setAddCol(obj, "endadjqty", "sumcomqty");
						this.setAddCol(obj, "endadjamt", "sumcomamount");
						this.setAddCol(obj, "endadjqty", "yearsumcomqty");
						this.setAddCol(obj, "endadjamt", "yearsumcomamount");
						// The end adjustment columns are cleared only after being added, or the
						// add would read nothing.
						obj.set("endadjqty", null);
						obj.set("endadjamt", null);

						if (!subdetail.isEmpty()) {
							for (DynamicObject dyn : subdetail) {
								this.setAddCol(dyn, "spdendadjamt", "spdsumcomamt");
								this.setAddCol(dyn, "spdendadjamt", "spdyearcomamt");
								dyn.set("spdendadjamt", null);
							}
						}
					} else {
						// For start adjustments only the start columns are cleared. Cumulative
						// totals are left alone.
						obj.set("startadjqty", null);
						obj.set("startadjamt", null);
						for (DynamicObject dyn : subdetail) {
							dyn.set("spdstartadjamt", null);
						}
					}
				}
				// 重新计算累计占比，累计单位成本。如果是期初类型，不做更改。
				if ("END".equalsIgnoreCase(adjustType)) {
					Long currencyId = calcResult.getLong("currency.id");
					this.recalSumComplete(entryEntity, currencyId);
				}
			}
			SaveServiceHelper.update(calcResultList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Clears the stored cost adjustment id and bill number on every main row and sub-item row,
	 * then saves all the given bills.
	 */
	public void updateWipAdjustInfo(DynamicObject[] dataEntities) {
		for (DynamicObject wipBill : dataEntities) {
			DynamicObjectCollection entryEntity = wipBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryEntity) {
				entry.set("subadjustid", null);
				entry.set("subadjustbillno", "");
			}
			DynamicObjectCollection subitementry = wipBill.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : subitementry) {
				entry.set("sitemadjustid", null);
				entry.set("sitemadjustbillno", "");
			}
		}
		SaveServiceHelper.update(dataEntities);
	}

	private Set<Map<String, Object>> getCostAdjustParam(DynamicObject[] sourceBills,
			Map<Long, Long> costObjAndSourceBillMap, Map<String, Map<String, Object>> costObjAndRecordMap) {
		// Collected as a set of maps. Rows with different entry ids give different maps and so
		// stay distinct.
		Set<Map<String, Object>> params = new HashSet<>(16);
		Map<Long, Map<String, Tuple2<String, IDataEntityProperty>>> keycolMap = new HashMap<>(10);

		for (DynamicObject sourceBill : sourceBills) {
			// 组织、财务成本对象、成本中心、成本要素、成本子要素、账簿时间、使用方委外类型，成本中心、物料、规格型号、货主类型（业务组织）、货主（业务组织）
			Long orgId = sourceBill.getLong("org.id");
			Long costObjectId = sourceBill.getLong("costobject.id");
			// The cost center is held as a primitive long, so a missing cost center would fail
			// here, while other ids stay nullable.
			long costCenterId = sourceBill.getLong("costcenter.id");
			DynamicObject costAccount = sourceBill.getDynamicObject("costaccount");
			Long costaccountId = costAccount.getLong("id");
			// When no completion row was found for the cost object, this is null. The key then
			// reads "accountId@null" and no record map is found.
			Long bizBillentryId = costObjAndSourceBillMap.get(costObjectId);
			String dataKey = String.format("%s@%s", costaccountId, bizBillentryId);
			Map<String, Object> recordMap = costObjAndRecordMap.get(dataKey);
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = keycolMap.get(costaccountId);
			if (keycolFieldMap == null) {
				// Key column fields for the org and account. The four removed keys are filled from
				// the cost record instead of from the cost object.
				keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costaccountId, false);
				keycolFieldMap.remove("configuredcode");
				keycolFieldMap.remove("tracknumber");
				keycolFieldMap.remove("project");
				keycolFieldMap.remove("lot");
			}
			DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				Map<String, Object> param = new HashMap<>(16);
				// 金额为0的不生成差异调整单
				BigDecimal adjustamt = entry.get("adjustamt") == null ? BigDecimal.ZERO
						: entry.getBigDecimal("adjustamt").negate();// 这里负一下
				if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				param.put("calorg", orgId);
				param.put("ecostcenter", costCenterId);
				param.put("costaccount", costaccountId);
				Object bookdate = sourceBill.get("bookdate");
				param.put("bizdate", bookdate);
				param.put("bookdate", bookdate);
				// Fixed header values for the generated bill: status "C", biz type "A", difference
				// type "B" and the constant bill type.
				param.put("billstatus", "C");
				param.put("biztype", "A");
				param.put("billtype", WipAdjustConstants.BILLTYPE);
				param.put("currency", sourceBill.get("currency.id"));
				param.put("period", sourceBill.get("period.id"));
				// outsourcetype 类型
				String createType = this.getCreateType(entry.getString("outsourcetype"));
				param.put("createtype", createType);
				param.put("difftype", "B");
				param.put("remark",
						ResManager.loadKDString("来源于在产品成本调整单下推生成", "WipAdjustBillService_3", "macc-aca-business",
								new Object[0]));
				param.put("material", sourceBill.get("material.id"));
				param.put("mversion", sourceBill.get("costobject.bomversion.id"));
				param.put("assist", sourceBill.get("matauxpty.id"));
				param.put("baseunit", sourceBill.get("unit.id"));
				// The owner defaults to the org with owner type "bos_org". A found cost record
				// overrides both values below.
				param.put("ownertype", "bos_org");
				param.put("owner", orgId);
				// Inventory dimensions come from the matched cost record only. Without a record
				// they stay unset, and assist keeps the bill's matauxpty.
				if (recordMap != null) {
					param.put("configuredcode", recordMap.get("configuredcode"));
					param.put("tracknumber", recordMap.get("tracknumber"));
					param.put("storageorgunit", recordMap.get("storageorgunit"));
					param.put("warehouse", recordMap.get("warehouse"));
					param.put("location", recordMap.get("location"));
					param.put("invtype", recordMap.get("invtype"));
					param.put("invstatus", recordMap.get("invstatus"));
					param.put("ownertype", recordMap.get("ownertype"));
					param.put("owner", recordMap.get("owner"));
					param.put("project", recordMap.get("project"));
					param.put("assist", recordMap.get("assist"));
					param.put("lot", recordMap.get("lot"));

					// Extension key columns are copied from the cost object only when a cost
					// record was found.
					this.setExtFields(keycolFieldMap, param, sourceBill);
					// 记录入库单，实体标识，记录入库单号等
					if (recordMap.containsKey("invbillnum")) {
						param.put("invbillnum", recordMap.get("invbillnum"));
						param.put("inventryseq", recordMap.get("inventryseq"));
						param.put("invbillentryid", recordMap.get("invbillentryid"));
						param.put("invbillid", recordMap.get("invbillid"));
						param.put("invbizentityobject", recordMap.get("invbizentityobject"));
					}
				}
				// 在产品成本调整单信息
				param.put("srcbillnum", sourceBill.get("billno"));
				param.put("srcentryseq", entry.getLong("seq"));
				param.put("srcbillid", sourceBill.get("id"));
				param.put("srcbillentryid", entry.getLong("id"));
				param.put("srcbizentityobject", "aca_wipadjustbill");
				param.put("costelement", entry.get("element.id"));
				param.put("costsubelement", entry.get("subelement.id"));
				param.put("sub_material", sourceBill.get("material.id"));
				// Both amount fields carry the negated value.
				param.put("sub_adjustamt", adjustamt);
				param.put("adjustamt", adjustamt);
				param.put("srcsys", "B");
				params.add(param);
			}
		}
		return params;
	}

	/**
	 * Same parameter building as getCostAdjustParam, but over subitementry with its sitem-prefixed
	 * element, subelement, amount and outsourcetype.
	 */
	private Set<Map<String, Object>> getCostAdjustParamSub(DynamicObject[] sourceBills,
			Map<Long, Long> costObjAndSourceBillMap, Map<String, Map<String, Object>> costObjAndRecordMap) {
		// 分部分项
		Set<Map<String, Object>> params = new HashSet<>(16);
		Map<Long, Map<String, Tuple2<String, IDataEntityProperty>>> keycolMap = new HashMap<>(10);
		for (DynamicObject sourceBill : sourceBills) {
			// 组织、财务成本对象、成本中心、成本要素、成本子要素、账簿时间、使用方委外类型，成本中心、物料、规格型号、货主类型（业务组织）、货主（业务组织）
			Long orgId = sourceBill.getLong("org.id");
			Long costObjectId = sourceBill.getLong("costobject.id");
			long costCenterId = sourceBill.getLong("costcenter.id");
			DynamicObject costAccount = sourceBill.getDynamicObject("costaccount");
			Long costaccountId = costAccount.getLong("id");
			Long bizBillentryId = costObjAndSourceBillMap.get(costObjectId);
			String dataKey = String.format("%s@%s", costaccountId, bizBillentryId);
			// Same record lookup as the main-row version. A null entry id gives no record.
			Map<String, Object> recordMap = costObjAndRecordMap.get(dataKey);
			Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap = keycolMap.get(costaccountId);
			if (keycolFieldMap == null) {
				// The same four key fields are removed, as in the main-row version.
				keycolFieldMap = CalcKeycolHelper.getWipAdjustKeyColFieldMap(orgId, costaccountId, false);
				keycolFieldMap.remove("configuredcode");
				keycolFieldMap.remove("tracknumber");
				keycolFieldMap.remove("project");
				keycolFieldMap.remove("lot");
			}
			DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("subitementry");
			for (DynamicObject entry : entryentity) {
				Map<String, Object> param = new HashMap<>(16);
				// 金额为0的不生成差异调整单
				BigDecimal adjustamt = entry.get("sitemadjamt") == null ? BigDecimal.ZERO
						: entry.getBigDecimal("sitemadjamt").negate();// 这里负一下
				if (adjustamt.compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				param.put("calorg", orgId);
				param.put("ecostcenter", costCenterId);
				param.put("costaccount", costaccountId);
				Object bookdate = sourceBill.get("bookdate");
				param.put("bizdate", bookdate);
				param.put("bookdate", bookdate);
				param.put("billstatus", "C");
				param.put("biztype", "A");
				param.put("billtype", WipAdjustConstants.BILLTYPE);
				param.put("currency", sourceBill.get("currency.id"));
				param.put("period", sourceBill.get("period.id"));
				// outsourcetype 类型
				String createType = this.getCreateType(entry.getString("sitemoutsourcetype"));
				param.put("createtype", createType);
				param.put("difftype", "B");
				param.put("remark",
						ResManager.loadKDString("来源于在产品成本调整单下推生成", "WipAdjustBillService_3", "macc-aca-business",
								new Object[0]));
				param.put("material", sourceBill.get("material.id"));
				param.put("mversion", sourceBill.get("costobject.bomversion.id"));
				param.put("assist", sourceBill.get("matauxpty.id"));
				param.put("baseunit", sourceBill.get("unit.id"));
				param.put("ownertype", "bos_org");
				param.put("owner", orgId);
				if (recordMap != null) {
					param.put("configuredcode", recordMap.get("configuredcode"));
					param.put("tracknumber", recordMap.get("tracknumber"));
					param.put("storageorgunit", recordMap.get("storageorgunit"));
					param.put("warehouse", recordMap.get("warehouse"));
					param.put("location", recordMap.get("location"));
					param.put("invtype", recordMap.get("invtype"));
					param.put("invstatus", recordMap.get("invstatus"));
					param.put("ownertype", recordMap.get("ownertype"));
					param.put("owner", recordMap.get("owner"));
					param.put("project", recordMap.get("project"));
					param.put("assist", recordMap.get("assist"));
					param.put("lot", recordMap.get("lot"));

					this.setExtFields(keycolFieldMap, param, sourceBill);
					// 记录入库单，实体标识，记录入库单号等
					if (recordMap.containsKey("invbillnum")) {
						param.put("invbillnum", recordMap.get("invbillnum"));
						param.put("inventryseq", recordMap.get("inventryseq"));
						param.put("invbillentryid", recordMap.get("invbillentryid"));
						param.put("invbillid", recordMap.get("invbillid"));
						param.put("invbizentityobject", recordMap.get("invbizentityobject"));
					}
				}
				// 在产品成本调整单信息
				param.put("srcbillnum", sourceBill.get("billno"));
				// The source row here is the sub-item row, so its own sequence and id are
				// recorded.
				param.put("srcentryseq", entry.getLong("seq"));
				param.put("srcbillid", sourceBill.get("id"));
				param.put("srcbillentryid", entry.getLong("id"));
				param.put("srcbizentityobject", "aca_wipadjustbill");
				param.put("costelement", entry.get("sitemelement.id"));
				param.put("costsubelement", entry.get("sitemsubelement.id"));
				param.put("sub_material", sourceBill.get("material.id"));
				param.put("sub_adjustamt", adjustamt);
				param.put("adjustamt", adjustamt);
				param.put("srcsys", "B");
				params.add(param);
			}
		}
		return params;
	}

	private void setExtFields(Map<String, Tuple2<String, IDataEntityProperty>> keycolFieldMap,
			Map<String, Object> param, DynamicObject sourceBill) {
		// Copies each key column from the bill's cost object into the parameter under the key
		// column's name.
		try {
			for (Map.Entry<String, Tuple2<String, IDataEntityProperty>> keyEntry : keycolFieldMap.entrySet()) {
				// Basedata properties are copied as the referenced id, for example
				// "costobject.<field>.id". Other properties are copied as raw values.
				if (keyEntry.getValue().t2 instanceof BasedataProp) {
					param.put(keyEntry.getKey(), sourceBill.get("costobject." + keyEntry.getValue().t1 + ".id"));
				} else {
					// 生产数量取成本对象的producenum
					if ("productnum".equals(keyEntry.getKey())) {
						param.put(keyEntry.getKey(), sourceBill.get("costobject.producenum"));
					} else {
						param.put(keyEntry.getKey(), sourceBill.get("costobject." + keyEntry.getValue().t1));
					}
				}
			}
		} catch (Exception ex) {
			// Any failure stops the loop. Values copied before it stay in the parameter, and the
			// push goes on.
			logger.error("获取成本对象的扩展字段报错", ex);
		}
	}

	/**
	 * 转换outsourcetype 类型
	 */
	private String getCreateType(String outsourcetype) {
		// Maps outsourcetype "A", "B", "C" and "D" to "WW-A1" to "WW-A4", and a blank value to
		// "D1". Any other non-blank value passes through unchanged, for example "E" stays "E".
		// Both the parameter and the reply key use this method, so the two always agree.
		String createType = null;
		if (StringUtils.isNotBlank(outsourcetype)) {
			createType = outsourcetype;
			if ("A".equals(outsourcetype)) {
				createType = "WW-A1";
			} else if ("B".equals(outsourcetype)) {
				createType = "WW-A2";
			} else if ("C".equals(outsourcetype)) {
				createType = "WW-A3";
			} else if ("D".equals(outsourcetype)) {
				createType = "WW-A4";
			}
		} else {
			createType = "D1";
		}
		return createType;
	}

	private Map<String, DynamicObject> getCalcResultMapInfo(DynamicObject[] res) {
		// Loads every calculation result that matches the bills' header values and keys it by
		// getKeyStr, keeping the first result for duplicate keys.
		Map<String, DynamicObject> map = new HashMap<>(16);
		Set<Long> costAccountIds = new HashSet<>(16);
		Set<Long> periodIds = new HashSet<>(16);
		Set<Long> orgIds = new HashSet<>(16);
		Set<Long> costCenterIds = new HashSet<>(16);
		Set<Long> costobjectIds = new HashSet<>(16);
		for (DynamicObject bizBill : res) {
			Long orgId = bizBill.getLong("org.id");
			Long costAccountId = bizBill.getLong("costaccount.id");
			Long periodId = bizBill.getLong("period.id");
			Long costobjectId = bizBill.getLong("costobject.id");
			Long costCenterId = bizBill.getLong("costcenter.id");
			costAccountIds.add(costAccountId);
			periodIds.add(periodId);
			orgIds.add(orgId);
			costCenterIds.add(costCenterId);
			costobjectIds.add(costobjectId);
		}
		QFilter[] filters = new QFilter[] { new QFilter("org", "in", orgIds),
				new QFilter("period", "in", periodIds), new QFilter("costaccount", "in", costAccountIds),
				new QFilter("costobject", "in", costobjectIds), new QFilter("costcenter", "in", costCenterIds) };

		// Selects the row and sub-item columns that setCalcResultInfo matches on and accumulates
		// into.
		String selectFields = "id,billno,org,costobject,costaccount,period,costcenter,bizdate,"
				+ "currency,billstatus,  entryentity,entryentity.type,entryentity.relacostobject,"
				+ "entryentity.relaproducttype,entryentity.material,entryentity.auxpty,"
				+ "entryentity.outsourcetype,entryentity.matversion,entryentity.calckeycol,"
				+ "entryentity.feetype,entryentity.submaterial,entryentity.submatversion,"
				+ "entryentity.subauxpty,entryentity.element,entryentity.subelement,entryentity.endadjqty,"
				+ "entryentity.endadjamt,entryentity.startadjqty,entryentity.startadjamt,entryentity.sumcomqty,"
				+ "entryentity.sumcomuse,entryentity.sumcomunitcost,entryentity.sumcomamount,"
				+ "entryentity.yearsumcomqty,entryentity.yearsumcomuse,entryentity.yearsumcomunitcost,"
				+ "entryentity.yearsumcomamount,"
				// 分部分项
				+ "subdetail.selement,subdetail.ssubelement,subdetail.spdstartadjamt,subdetail.spdendadjamt,"
				+ "subdetail.spdsumcomamt,subdetail.spdyearcomamt";

		DynamicObject[] bills = BusinessDataServiceHelper.load("aca_calcresult", selectFields, filters);
		for (DynamicObject dy : bills) {
			if (dy == null) {
				continue;
			}
			String keyStr = this.getKeyStr(dy);
			map.putIfAbsent(keyStr, dy);
		}
		return map;
	}

	private String getBizEntryKeyStr(DynamicObject bizEntry, DynamicObject subBizEntry) {
		// Row key "subelement@submaterial@version@auxpty@calckeycol". Rows without a sub-entry use
		// 0 for the last four. Its fields and order match getCalcEntryKeyStr, so bill rows can be
		// matched to result rows.
		Long subelement = bizEntry.getLong("subelement.id");
		Long submaterial = 0L;
		Long submatversion = 0L;
		Long subauxpty = 0L;
		Long calckeycol = 0L;
		if (subBizEntry != null) {
			submaterial = subBizEntry.getLong("submaterial.id");
			submatversion = subBizEntry.getLong("version.id");
			subauxpty = subBizEntry.getLong("auxpty.id");
			calckeycol = subBizEntry.getLong("calckeycol.id");
		}
		return String.format("%s@%s@%s@%s@%s", subelement, submaterial, submatversion, subauxpty, calckeycol);
	}

	private String getCalcEntryKeyStr(DynamicObject calcResultEntryEntity) {
		// Reads the result row's fields in the same order as getBizEntryKeyStr.
		Long subelement = calcResultEntryEntity.getLong("subelement.id");
		Long submaterial = calcResultEntryEntity.getLong("submaterial.id");
		Long submatversion = calcResultEntryEntity.getLong("submatversion.id");
		Long subauxpty = calcResultEntryEntity.getLong("subauxpty.id");
		Long calckeycol = calcResultEntryEntity.getLong("calckeycol.id");
		return String.format("%s@%s@%s@%s@%s", subelement, submaterial, submatversion, subauxpty, calckeycol);
	}

	private void setCalcResultInfo(DynamicObject bizBill, List<DynamicObject> calcResultUpdateList,
			List<DynamicObject> calcResultAddList, Map<String, DynamicObject> calcResultMap) {

		// 公共信息
		String adjustType = bizBill.getString("adjusttype");
		String keyStr = this.getKeyStr(bizBill);
		DynamicObject calcResult = calcResultMap.get(keyStr);
		BigDecimal totalAmt = BigDecimal.ZERO;
		BigDecimal adjustamt = BigDecimal.ZERO;

		// No existing result: a new one is built with one detail row per material sub-entry, or
		// one per non-material entry, plus a final result row.
		if (calcResult == null) {
			calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
			this.setCalcResultHeader(calcResult, bizBill);
			DynamicObject costObj = bizBill.getDynamicObject("costobject");
			DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject bizEntry : bizEntrys) {
				// 累计分录调整金额作为最终结果行的总额
				adjustamt = bizEntry.getBigDecimal("adjustamt");
				DynamicObject subElement = (DynamicObject) bizEntry.get("subelement");
				DynamicObjectCollection subBizEntrys = bizEntry.getDynamicObjectCollection("subentryentity");

				// Material sub-element types with sub-entries get one row per sub-entry, with
				// quantity, amount and sub-items from that sub-entry. Other entries get a single
				// row with the entry's amount.
				if (WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement.getString("type"))
						&& (!subBizEntrys.isEmpty())) {
					for (DynamicObject subBizEntry : subBizEntrys) {
						DynamicObject detailRow = entryEntity.addNew();
						this.setDetailRow(detailRow, adjustType, subBizEntry, bizEntry, bizBill.getLong("costobject.id"));
						this.setSubItemRow(detailRow, adjustType, subBizEntry);
						this.setMaterialInfo(detailRow, costObj);
					}
				} else {
					// 非物料的类型
					DynamicObject detailRow = entryEntity.addNew();
					this.setDetailRow(detailRow, adjustType, null, bizEntry, bizBill.getLong("costobject.id"));
					this.setAdjInfo(detailRow, adjustType, adjustamt);
					this.setMaterialInfo(detailRow, costObj);
				}
				// For example, entries of 100 and -30 give a final row amount of 70.
				totalAmt = totalAmt.add(adjustamt);
			}

			// 需要追加最终结果。
			DynamicObject finalResultEntry = entryEntity.addNew();
			finalResultEntry.set("type", "finalResult");
			finalResultEntry.set("relacostobject", bizBill.get("costobject.id"));
			finalResultEntry.set("relaproducttype", "C");
			this.setFinalResultAdjInfo(finalResultEntry, bizBill, adjustType, totalAmt);
			// Saved later by toCalcResult as a new result.
			calcResultAddList.add(calcResult);
		} else {
			DynamicObject costObj = bizBill.getDynamicObject("costobject");

			DynamicObjectCollection calcResultEntryEntitys = calcResult.getDynamicObjectCollection("entryentity");

			for (DynamicObject dyn : calcResultEntryEntitys) {
				// Zeros the current type's adjustment columns on every row before accumulating.
				// Re-running the same bill then replaces earlier values instead of adding to them.
				this.setAdjInfo(dyn, null, adjustType);
			}
			Map<String, DynamicObject> calcEntryDetailMap = new HashMap<>();
			DynamicObject finalResultEntry = null;
			for (DynamicObject calcResultEntryEntity : calcResultEntryEntitys) {
				// Only rows with relaproducttype "C" are indexed. The first row per key is kept as
				// the target for accumulation.
				if (!"C".equals(calcResultEntryEntity.get("relaproducttype"))) {
					continue;
				}
				if (!"finalResult".equals(calcResultEntryEntity.get("type"))) {
					calcEntryDetailMap.putIfAbsent(this.getCalcEntryKeyStr(calcResultEntryEntity), calcResultEntryEntity);
				} else {
					finalResultEntry = calcResultEntryEntity;
				}
			}
			// An existing result without a final row gets one appended, so the total below has a
			// place to go.
			if (finalResultEntry == null) {
				// 存在的明细中无最终结果行，这里追加。
				logger.info("计算结果单未有最终结果分录行");
				finalResultEntry = calcResultEntryEntitys.addNew();
				finalResultEntry.set("type", "finalResult");
				finalResultEntry.set("relacostobject", bizBill.get("costobject.id"));
				finalResultEntry.set("relaproducttype", "C");
			}
			DynamicObjectCollection bizEntrys = bizBill.getDynamicObjectCollection("entryentity");
			for (DynamicObject bizEntry : bizEntrys) {
				// 累计分录调整金额作为最终结果行的总额
				adjustamt = bizEntry.getBigDecimal("adjustamt");
				totalAmt = totalAmt.add(adjustamt);
				DynamicObject subElement = (DynamicObject) bizEntry.get("subelement");
				DynamicObjectCollection subBizEntrys = bizEntry.getDynamicObjectCollection("subentryentity");

				if (WipAdjustConstants.MAT_SUBELE_TYPES.contains(subElement.getString("type"))
						&& (!subBizEntrys.isEmpty())) {
					for (DynamicObject subBizEntry : subBizEntrys) {
						String bizEntryKeyStr = this.getBizEntryKeyStr(bizEntry, subBizEntry);
						DynamicObject calcResultEntry = calcEntryDetailMap.get(bizEntryKeyStr);
						// A matching row receives the sub-entry's quantity, amount and sub-item
						// amounts added on top.
						if (calcResultEntry != null) { // 存在，则累加
							this.setAdjInfo(calcResultEntry, subBizEntry, adjustType);
							this.setSubItemRow(calcResultEntry, adjustType, subBizEntry);
						} else { // 不存在，则 新增。
							// New rows are also indexed, so a later sub-entry with the same key
							// adds to them instead of creating another row.
							DynamicObject detailRow = calcResultEntryEntitys.addNew();
							calcEntryDetailMap.putIfAbsent(bizEntryKeyStr, detailRow);
							this.setDetailRow(detailRow, adjustType, subBizEntry, bizEntry, bizBill.getLong("costobject.id"));
							this.setMaterialInfo(detailRow, costObj);
							this.setSubItemRow(detailRow, adjustType, subBizEntry);

						}
					}
				} else {
					String bizEntryKeyStr = this.getBizEntryKeyStr(bizEntry, null);
					DynamicObject calcResultEntry = calcEntryDetailMap.get(bizEntryKeyStr);
					if (calcResultEntry != null) { // 存在，则累加
						// Non-material rows are matched with zero sub-fields and receive only the
						// amount.
						this.setAdjInfo(calcResultEntry, adjustType, adjustamt);
					} else { // 不存在，则 新增。
						DynamicObject detailRow = calcResultEntryEntitys.addNew();
						calcEntryDetailMap.putIfAbsent(bizEntryKeyStr, detailRow);
						this.setDetailRow(detailRow, adjustType, null, bizEntry, bizBill.getLong("costobject.id"));
						this.setAdjInfo(detailRow, adjustType, adjustamt);
						this.setMaterialInfo(detailRow, costObj);
					}
				}
			}
			// The final row is set, not added to, from this bill's total and header adjustqty.
			this.setFinalResultAdjInfo(finalResultEntry, bizBill, adjustType, totalAmt);
			calcResultUpdateList.add(calcResult);
		}
	}

	private void setFinalResultAdjInfo(DynamicObject finalResultEntry, DynamicObject bizBill, String adjustType,
			BigDecimal totalAmt) {
		// Any type other than "END" writes the start columns.
		if ("END".equals(adjustType)) {
			finalResultEntry.set("endadjqty", bizBill.get("adjustqty"));
			finalResultEntry.set("endadjamt", totalAmt);
		} else {
			finalResultEntry.set("startadjqty", bizBill.get("adjustqty"));
			finalResultEntry.set("startadjamt", totalAmt);
		}
	}

	private void setCalcResultHeader(DynamicObject calcResult, DynamicObject bizBill) {
		// The new result gets a generated string id as its bill number and status "C". The other
		// header fields are copied from the bill.
		calcResult.set("billno", ID.genStringId());
		calcResult.set("org", bizBill.get("org.id"));
		calcResult.set("costobject", bizBill.get("costobject.id"));
		calcResult.set("costaccount", bizBill.get("costaccount.id"));
		calcResult.set("costcenter", bizBill.get("costcenter.id"));
		calcResult.set("period", bizBill.get("period.id"));
		calcResult.set("bizdate", bizBill.get("bookdate"));
		calcResult.set("currency", bizBill.get("currency.id"));
		calcResult.set("billstatus", "C");
	}

	private void setDetailRow(DynamicObject detailRow, String adjustType, DynamicObject subBizEntry,
			DynamicObject bizEntry, Long costobjectId) {
		// Sets the identity fields that getCalcEntryKeyStr and the final-row scan later read.
		detailRow.set("type", "detail");
		detailRow.set("relacostobject", costobjectId);
		detailRow.set("element", bizEntry.get("element")); // 成本要素
		detailRow.set("subelement", bizEntry.get("subelement")); // 成本子要素
		detailRow.set("outsourcetype", bizEntry.get("outsourcetype")); // 委外类型
		detailRow.set("relaproducttype", "C");
		// Defaults to "mfgFee". With no sub-entry the row stops here and the caller sets its
		// amount.
		detailRow.set("feetype", "mfgFee");// mfgFee：制造费
		if (subBizEntry == null) {
			return;
		}
		// A sub-entry makes this a "materialFee" row keyed by the sub-entry's material, version,
		// auxpty and calckeycol. Its quantity and amount are added at once through setAdjInfo.
		detailRow.set("feetype", "materialFee");// materialFee：物料费
		detailRow.set("submaterial", subBizEntry.get("submaterial.id"));
		detailRow.set("submatversion", subBizEntry.get("version.id"));
		detailRow.set("subauxpty", subBizEntry.get("auxpty.id"));
		detailRow.set("calckeycol", subBizEntry.get("calckeycol.id"));
		this.setAdjInfo(detailRow, subBizEntry, adjustType);
	}

	private void setSubItemRow(DynamicObject detailRow, String adjustType, DynamicObject subBizEntry) {
		// Indexes the existing sub-item rows by ssubelement id, so that amounts for a known
		// sub-element add to its row.
		Map<Long, DynamicObject> subitemMap = Maps.newHashMapWithExpectedSize(10);
		String json = subBizEntry.getString("subitemjson_tag");
		// A blank JSON string leaves the sub-item rows untouched.
		if (!StringUtils.isEmpty(json)) {
			DynamicObjectCollection dynCols = detailRow.getDynamicObjectCollection("subdetail");
			for (DynamicObject dyn : dynCols) {
				Long ssubelement = dyn.getLong("ssubelement.id");
				if (!CadEmptyUtils.isEmpty(ssubelement)) {
					subitemMap.put(ssubelement, dyn);
				}
			}
			// Each parsed item either matches an existing sub-item row or appends a new one with
			// its element and sub-element.
			List<WipAdjustSubItem> subItems = JSON.parseArray(json, WipAdjustSubItem.class);
			for (WipAdjustSubItem subItem : subItems) {
				DynamicObject dyn = subitemMap.get(subItem.getSsubelement());
				if (dyn == null) {
					dyn = dynCols.addNew();
					dyn.set("selement", subItem.getSelement());
					dyn.set("ssubelement", subItem.getSsubelement());
				}
				// 将分部分项的调整额累计到本次的调整额里面
				BigDecimal adjAmt = BigDecimalUtil.getOrZero(subItem.getSadjustamt());
				// For END the amount is added to spdendadjamt and the same amount is taken from
				// both cumulative columns. For example, 20 turns spdsumcomamt 500 into 480. Start
				// amounts are only added.
				if ("END".equals(adjustType)) {
					dyn.set("spdendadjamt", BigDecimalUtil.getOrZero(dyn.getBigDecimal("spdendadjamt")).add(adjAmt));
					// 从累计完工金额中扣减
					this.setSubtractCol(dyn, "spdendadjamt", "spdsumcomamt", adjAmt);
					this.setSubtractCol(dyn, "spdendadjamt", "spdyearcomamt", adjAmt);
				} else {
					dyn.set("spdstartadjamt", BigDecimalUtil.getOrZero(dyn.getBigDecimal("spdstartadjamt")).add(adjAmt));
				}
			}
		}
	}

	private void setAdjInfo(DynamicObject detailRow, DynamicObject subBizEntry, String adjustType) {
		// With no sub-entry, the row's and its sub-items' columns for the current type are reset
		// to zero. setCalcResultInfo relies on this before re-accumulating.
		if (subBizEntry == null) {
			if ("END".equals(adjustType)) {
				detailRow.set("endadjqty", BigDecimal.ZERO);
				detailRow.set("endadjamt", BigDecimal.ZERO);
			} else {
				detailRow.set("startadjqty", BigDecimal.ZERO);
				detailRow.set("startadjamt", BigDecimal.ZERO);
			}
			DynamicObjectCollection dynCols = detailRow.getDynamicObjectCollection("subdetail");
			for (DynamicObject dyn : dynCols) {
				if ("END".equals(adjustType)) {
					dyn.set("spdendadjamt", BigDecimal.ZERO);
				} else {
					dyn.set("spdstartadjamt", BigDecimal.ZERO);
				}
			}
			return;
		}
		// Otherwise the sub-entry's quantity and amount are added, with nulls read as zero. For
		// example, an existing 10 plus 5 gives 15.
		if ("END".equals(adjustType)) {
			detailRow.set("endadjqty",
					BigDecimalUtil.getOrZero(detailRow.getBigDecimal("endadjqty"))
							.add(BigDecimalUtil.getOrZero(subBizEntry.get("submatadjqty"))));
			detailRow.set("endadjamt",
					BigDecimalUtil.getOrZero(detailRow.getBigDecimal("endadjamt"))
							.add(BigDecimalUtil.getOrZero(subBizEntry.get("submatadjamt"))));
		} else {
			detailRow.set("startadjqty",
					BigDecimalUtil.getOrZero(detailRow.getBigDecimal("startadjqty"))
							.add(BigDecimalUtil.getOrZero(subBizEntry.get("submatadjqty"))));
			detailRow.set("startadjamt",
					BigDecimalUtil.getOrZero(detailRow.getBigDecimal("startadjamt"))
							.add(BigDecimalUtil.getOrZero(subBizEntry.get("submatadjamt"))));
		}
	}

	/**
	 * 非物料明细分录行的处理， 由于非物料明细分录行，可能来源于不同物料的合并处理，这里只能通过金额来累加。
	 */
	private void setAdjInfo(DynamicObject detailRow, String adjustType, BigDecimal adjustamt) {
		// A null amount adds nothing. Quantity columns are never touched by this overload.
		if (adjustamt == null) {
			adjustamt = BigDecimal.ZERO;
		}
		if ("END".equals(adjustType)) {
			detailRow.set("endadjamt", BigDecimalUtil.getOrZero(detailRow.getBigDecimal("endadjamt")).add(adjustamt));
		} else {
			detailRow.set("startadjamt",
					BigDecimalUtil.getOrZero(detailRow.getBigDecimal("startadjamt")).add(adjustamt));
		}
	}

	private void setMaterialInfo(DynamicObject detailRow, DynamicObject costObj) {
		// A null cost object leaves the row's material fields unset.
		if (costObj == null) {
			return;
		}
		detailRow.set("material", costObj.getDynamicObject("material"));
		detailRow.set("auxpty", costObj.getDynamicObject("auxpty"));
		// The cost object's bomversion is stored as the row's matversion.
		detailRow.set("matversion", costObj.getDynamicObject("bomversion"));
	}

}
