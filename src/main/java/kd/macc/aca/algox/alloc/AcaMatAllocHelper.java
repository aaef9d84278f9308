/*
 * Turns audited material-use collection entries into allocation bills, then splits each bill's
 * quantity and amount across cost objects by driver values. importAllocData finds each cost
 * account's current period and keeps confirmed bills. In one transaction it deletes every other
 * bill of that account and period and recreates one bill per source entry. Entries that carry a
 * cost object become direct bills that are already allocated, with a single entry; the rest are
 * left unallocated. doAlloc loads bills by id, reads audited custom driver values for the bill's
 * org, cost center, driver and period, and rewrites the entries in proportion. The last cost
 * object takes the rounding remainder.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 零星物料分配：由材料耗用归集引入分配表，按成本动因分配到成本核算对象
 */
public class AcaMatAllocHelper {
	private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

	private static final String MATALLOC = "aca_matalloc";
	private static final String MATUSECOLLECT = "aca_matusecollect";
	private static final String DIYCOSTDRIVER = "sca_diycostdriver";
	/** 耗用类型：公共耗用 */
	private static final String USETYPE_PUBLIC = "1";
	/** 分配状态：未分配、已分配 */
	private static final String ALLOCSTATUS_NONE = "0";
	/**
	 * Set on direct bills at import and on every bill doAlloc splits; the confirmed status comes
	 * from ScaAllocEnum instead.
	 */
	private static final String ALLOCSTATUS_ALLOC = "1";
	/**
	 * Quantity shares are rounded half-up to four places; amounts use the account's currency
	 * precision.
	 */
	private static final int QTY_SCALE = 4;
	/**
	 * Amount scale used when the cost account has no numeric currency precision.
	 */
	private static final int DEFAULT_AMT_SCALE = 2;

	private AcaMatAllocHelper() {
	}

	/**
	 * 按成本账簿的当前期间，由已审核的材料耗用归集重建未确认的零星物料分配表
	 * @param costAccounts 成本账簿
	 */
	public static void importAllocData(List<Long> costAccounts) {
		// The LinkedHashSet drops repeated accounts so a period is not rebuilt twice in one call,
		// and it keeps the caller's order.
		for (Long costAccount : new LinkedHashSet<>(costAccounts)) {
			DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg",
					new QFilter[] {new QFilter("id", QCP.equals, costAccount)});
			long org = account.getLong("calorg");
			// An account without a current period is skipped with a warning, and its existing
			// bills are left untouched.
			Long period = CalcRptHelper.getCurrPeriod(org, costAccount);
			if (CadEmptyUtils.isEmpty(period)) {
				logger.warn("零星物料分配引入-成本账簿没有当前期间：" + costAccount);
				continue;
			}
			importAllocData(org, costAccount, period);
		}
	}

	/**
	 * Rebuilds the bills of one account and period. The bills are built before the transaction
	 * opens, so bill numbers are taken even if the save later rolls back.
	 */
	private static void importAllocData(long org, long costAccount, long period) {
		// 已确认的分配表保留，其来源行不再引入
		Set<Long> confirmedEntries = new HashSet<>();
		// Source entries of confirmed bills are gathered first, so those entries are not imported
		// again next to the bill that is kept.
		for (DynamicObject row : QueryServiceHelper.query(MATALLOC, "srcentryid", new QFilter[] {
				accountPeriodFilter(costAccount, period),
				new QFilter("allocstatus", QCP.equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())})) {
			confirmedEntries.add(row.getLong("srcentryid"));
		}
		String fields = "id,costcenter,entryentity.id as entryid,entryentity.material as material,"
				+ "entryentity.qty as qty,entryentity.amount as amount,entryentity.costobject as costobject,"
				+ "entryentity.costdriver as costdriver";
		// Only audited collections (status C) of this org, account and period are read, one row
		// per entry.
		DynamicObjectCollection rows = QueryServiceHelper.query(MATUSECOLLECT, fields, new QFilter[] {
				accountPeriodFilter(costAccount, period), new QFilter("org", QCP.equals, org),
				new QFilter("billstatus", QCP.equals, "C")});
		List<DynamicObject> bills = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			long entryId = row.getLong("entryid");
			// An entry id of 0 means the row carries no entry, so there is nothing to import for
			// it.
			if (entryId == 0L || confirmedEntries.contains(entryId)) {
				continue;
			}
			long costObject = row.getLong("costobject");
			// A nonzero cost object on the source entry decides the use type and whether the bill
			// is allocated on import.
			boolean direct = costObject != 0L;
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(MATALLOC);
			// The bill number comes from the code rule, with the org id as the rule's org
			// argument.
			bill.set("billno", CodeRuleServiceHelper.getNumber(MATALLOC, bill, String.valueOf(org)));
			bill.set("org", org);
			bill.set("costaccount", costAccount);
			bill.set("period", period);
			bill.set("costcenter", row.getLong("costcenter"));
			bill.set("material", row.getLong("material"));
			bill.set("qty", row.getBigDecimal("qty"));
			bill.set("amount", row.getBigDecimal("amount"));
			bill.set("costobject", costObject);
			bill.set("costdriver", row.getLong("costdriver"));
			bill.set("usetype", direct ? ScaAllocEnum.USETYPE_DRIECT.getValue() : USETYPE_PUBLIC);
			bill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
			bill.set("srcbillid", row.getLong("id"));
			bill.set("srcentryid", entryId);
			if (direct) {
				// 直接耗用：已归属到成本核算对象
				DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
				entry.set("costobject", costObject);
				entry.set("qty", row.getBigDecimal("qty"));
				entry.set("amount", row.getBigDecimal("amount"));
				bill.set("allocstatus", ALLOCSTATUS_ALLOC);
			} else {
				bill.set("allocstatus", ALLOCSTATUS_NONE);
			}
			bills.add(bill);
		}
		// Delete and save share one transaction. If the save throws, markRollback undoes the
		// delete and the old bills survive; without it, the account could be left with no bills at
		// all.
		try (TXHandle tx = TX.required()) {
			try {
				// The delete skips confirmed bills, which matches the entries skipped above, so
				// confirmed bills are neither lost nor duplicated.
				int deleted = DeleteServiceHelper.delete(MATALLOC, new QFilter[] {accountPeriodFilter(costAccount, period),
						new QFilter("allocstatus", QCP.not_equals, ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue())});
				if (!bills.isEmpty()) {
					SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
				}
				logger.info("零星物料分配引入-成本账簿" + costAccount + "：删除" + deleted + "张，引入" + bills.size() + "张");
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static QFilter accountPeriodFilter(long costAccount, long period) {
		QFilter filter = new QFilter("costaccount", QCP.equals, costAccount);
		filter.and("period", QCP.equals, period);
		return filter;
	}

	/**
	 * 按成本动因的动因值把每张分配表的数量、金额分配到成本核算对象
	 * @param ids 零星物料分配表id
	 * @return 未能分配的单据及原因
	 */
	public static AllocResult doAlloc(Set<Long> ids) {
		// On empty ids the result has no reasons and nothing is loaded or saved.
		AllocResult allocResult = new AllocResult();
		if (CadEmptyUtils.isEmpty(ids)) {
			return allocResult;
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(MATALLOC));
		// Caches amount scale per cost account, so bills of the same account query the precision
		// once per call.
		Map<Long, Integer> amtScales = new HashMap<>();
		List<DynamicObject> allocated = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			Long id = bill.getLong("id");
			Map<Long, BigDecimal> driverValues = getDriverValues(bill.getLong("org"), bill.getLong("costcenter"),
					bill.getLong("costdriver"), bill.getLong("period"));
			// The total is the sum of the driver values, each of them nonzero. It can still be
			// zero if there are no values or if they cancel out.
			BigDecimal total = driverValues.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			// A bill with a zero total gets a reason and keeps its entries and status, because it
			// is neither changed nor saved.
			if (total.signum() == 0) {
				allocResult.addReason(id, String.format(ResManager.loadKDString("单据“%s”的成本动因在本期没有动因值。",
						"AcaMatAllocHelper_3", "macc-aca-algox"), bill.getString("billno")));
				continue;
			}
			int amtScale = amtScales.computeIfAbsent(bill.getLong("costaccount"), AcaMatAllocHelper::getAmountScale);
			share(bill, driverValues, total, amtScale);
			bill.set("allocstatus", ALLOCSTATUS_ALLOC);
			allocated.add(bill);
		}
		// Only bills that were split are saved. The result lists just the failures, so an empty
		// map means every loaded bill was allocated.
		if (!allocated.isEmpty()) {
			SaveServiceHelper.save(allocated.toArray(new DynamicObject[0]));
		}
		return allocResult;
	}

	/**
	 * 已审核的自定义成本动因单中的动因值：成本核算对象 -> 动因值
	 */
	private static Map<Long, BigDecimal> getDriverValues(long org, long costCenter, long costDriver, long period) {
		QFilter filter = new QFilter("org", QCP.equals, org);
		filter.and("costcenter", QCP.equals, costCenter);
		filter.and("costdriver", QCP.equals, costDriver);
		filter.and("period", QCP.equals, period);
		filter.and("billstatus", QCP.equals, "C");
		// TreeMap orders by cost object id, so the remainder always goes to the highest id and
		// repeated runs give the same entries.
		Map<Long, BigDecimal> values = new TreeMap<>();
		for (DynamicObject row : QueryServiceHelper.query(DIYCOSTDRIVER,
				"entryentity.costobject as costobject,entryentity.entryqty as entryqty", filter.toArray())) {
			long costObject = row.getLong("costobject");
			BigDecimal value = row.getBigDecimal("entryqty");
			// Rows without a cost object or value are skipped. merge sums the values when one cost
			// object appears in several entries.
			if (costObject != 0L && value != null) {
				values.merge(costObject, value, BigDecimal::add);
			}
		}
		// Zero sums are dropped so a cost object with no share gets no entry and can never become
		// the remainder row.
		values.values().removeIf(value -> value.signum() == 0);
		return values;
	}

	/**
	 * 按动因值比例写分配分录，尾差计入最后一行
	 */
	private static void share(DynamicObject bill, Map<Long, BigDecimal> driverValues, BigDecimal total, int amtScale) {
		// A null quantity or amount counts as zero, so every entry then gets zero.
		BigDecimal qty = BigDecimalUtil.getOrZero(bill.getBigDecimal("qty"));
		BigDecimal amount = BigDecimalUtil.getOrZero(bill.getBigDecimal("amount"));
		BigDecimal restQty = qty;
		BigDecimal restAmount = amount;
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
		// Existing entries are cleared first, so re-allocating a bill replaces its split instead
		// of adding to it.
		entries.clear();
		int i = 0;
		for (Map.Entry<Long, BigDecimal> driverValue : driverValues.entrySet()) {
			// Example: qty 10, amount 100.00, drivers {A:1, B:2}, total 3, scale 2. A gets
			// 10*1/3=3.3333 and 33.33. B, the last row, gets the rest: 6.6667 and 66.67. The
			// entries then add up exactly to the bill.
			boolean last = ++i == driverValues.size();
			BigDecimal rowQty = last ? restQty
					: qty.multiply(driverValue.getValue()).divide(total, QTY_SCALE, RoundingMode.HALF_UP);
			BigDecimal rowAmount = last ? restAmount
					: amount.multiply(driverValue.getValue()).divide(total, amtScale, RoundingMode.HALF_UP);
			restQty = restQty.subtract(rowQty);
			restAmount = restAmount.subtract(rowAmount);
			DynamicObject entry = entries.addNew();
			entry.set("costobject", driverValue.getKey());
			entry.set("qty", rowQty);
			entry.set("amount", rowAmount);
		}
	}

	/**
	 * 成本账簿本位币的金额精度
	 */
	private static int getAmountScale(Long costAccount) {
		DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.amtprecision as amtprecision",
				new QFilter[] {new QFilter("id", QCP.equals, costAccount)});
		// A missing account row or a non-numeric precision falls back to two decimal places.
		Object precision = row == null ? null : row.get("amtprecision");
		return precision instanceof Number ? ((Number) precision).intValue() : DEFAULT_AMT_SCALE;
	}
}
