/*
 * Allocates the quantity or amount of audited end-of-period work-in-process material check entries
 * across cost objects and saves the results as allocation records. doTerminalWipMatAlloc loads the
 * selected check rows and has getTipsBillNoStr report the bills it rejects. It then builds
 * per-cost-object weights in one of two ways: equivalent-unit WIP quantities times coefficients,
 * or planned output plus prior ending WIP plus start adjustments, less objects with finished
 * output. calDataSet spreads each entry over those weights. saveData rounds the shares, puts the
 * rounding residue on the largest share of each entry, and writes records, deletions and status
 * updates in one new transaction. getTipsBillNoStr sets existHasCostData and the main method reads
 * it afterwards.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class TerminalWipMatAllocService {

    private Log logger = LogFactory.getLog(TerminalWipMatAllocService.class);

    private static final String algoKey = "TerminalWipMatAllocService";


    /**
     * Aliases for the right-hand side of the full joins in getCostObjectInput, suffixed with r so
     * they don't clash with the left fields; the case expression there merges the two sides back
     * into one column each.
     */
    private static final String[] rightFieldNames = new String[]{"costCenterId as costCenterIdr", "costObjectId as costObjectIdr", "qty as qtyr"};


    /**
     * Set by getTipsBillNoStr when at least one audited, current-period, non-zero row already
     * carries a cost object; such rows bypass weighting and keep their own object. As an instance
     * field its value is only meaningful after getTipsBillNoStr has run within the current call.
     */
    private Boolean existHasCostData = false;

    private ILogService logService = ServiceFactory.getService(ILogService.class);


    /**
     * Returns a localized message instead of throwing for expected failures: empty selection, no
     * WIP quantities, missing coefficients, rejected bills, or nothing allocated. entryIdSet, when
     * non-empty, narrows the query to those entries. An empty costcenterId means every qualifying
     * cost center of the org. currPeriodAndDate must supply currentperiod, and begindate and
     * enddate for the downstream queries.
     */
    public String doTerminalWipMatAlloc(List<Object> ids, Long orgId, Long costaccountId, Long costcenterId, DynamicObject currPeriodAndDate, Set<Long> entryIdSet) {
        if (CadEmptyUtils.isEmpty(ids)) {
            return ResManager.loadKDString("请选中一行数据。", "TerminalWipMatAllocService_0", "macc-aca-business", new Object[0]);
        }
        Long currentperiod = currPeriodAndDate.getLong("currentperiod");
        QFilter idQf = new QFilter("id", "in", ids);
        QFilter entryIdQf = null;
        if (!CadEmptyUtils.isEmpty(entryIdSet)) {
            entryIdQf = new QFilter("entryentity.id", "in", entryIdSet);
        }
        DataSet terminalWipMatDataSet = QueryServiceHelper.queryDataSet(algoKey, "aca_terminalwipmatcheck", getSelectFieldNames(), new QFilter[]{idQf, entryIdQf}, null);

        // The copy keeps every selected row, including unaudited, zero-value and other-period
        // ones, so getTipsBillNoStr can report them; the filters below only narrow the working
        // set.
        DataSet copy = terminalWipMatDataSet.copy();
        terminalWipMatDataSet = terminalWipMatDataSet.filter("billstatus ='C'");
        terminalWipMatDataSet = terminalWipMatDataSet.filter("period = " + currentperiod);
        DynamicObject checkSetting = getOrgCheckSetting(orgId);

        // Defaults used when the org has no check setting: allocate by quantity with the
        // equivalent-unit algorithm.
        String checktype = TerminalWipMatEnum.CHECKTYPE_QTY.getValue();
        String checkcal = TerminalWipMatEnum.CHECKCAL_EQUIVALENT.getValue();
        if (checkSetting != null) {
            checktype = checkSetting.getString("checktype");
            checkcal = checkSetting.getString("checkcal");
        }

        // Rows whose allocated field is zero have nothing to spread and are dropped here;
        // getTipsBillNoStr reports them as zero-value bills.
        if (TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)) {
            terminalWipMatDataSet = terminalWipMatDataSet.filter("amount != 0");
        } else {
            terminalWipMatDataSet = terminalWipMatDataSet.filter("qty != 0");
        }

        // Must run before the existHasCostData check below, because it resets and then sets that
        // field.
        StringBuilder tipsBillNoStr = getTipsBillNoStr(copy, checktype, currentperiod);

        DataSet allocCostObjectDataSet = null;
        // Entries already tied to a cost object are split off and later saved one-to-one; only
        // entries with costObjectId 0 go through weighted allocation.
        if (existHasCostData) {
            allocCostObjectDataSet = terminalWipMatDataSet.filter("costObjectId != 0");
            terminalWipMatDataSet = terminalWipMatDataSet.filter("costObjectId = 0");
        }

        // 根据核算范围获取需要处理的成本核算对象
        Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalcCurPeriodCostobjectRange(orgId, costaccountId,
                currentperiod, 0L);

        Set<Long> costCenterIds = new HashSet<>();
        // With no cost center given, the WIP check data is loaded for all cost centers returned by
        // getCostCentersByOrg; this set is also used in the failure messages at the end.
        if(CadEmptyUtils.isEmpty(costcenterId)){
            costCenterIds = getCostCentersByOrg(orgId);
        }else{
            costCenterIds.add(costcenterId);
        }

        if (TerminalWipMatEnum.CHECKCAL_EQUIVALENT.getValue().equals(checkcal)) {
            // 综合约当
            DataSet equivalentDataSet = getEquivalentDataSet(orgId, costaccountId, currentperiod, calcCurPeriodCostobjectRange);
            // WIP check rows of product type C with a non-zero ending WIP quantity form the base
            // of the equivalent weights.
            DataSet wipCostDataSet = new WipCostCheckService().loadWipCostCheckDataSet(orgId, 0L,
                            costaccountId, costCenterIds, currPeriodAndDate)
                    .filter("producttype = 'C'")
                    .select("costcenter as costCenterId, costobject as costObjectId,endproducting as qty").filter("qty!=0");
            DataSet wipCostCheckUserDataSet = getWipCostCheckUserDataSet(orgId, costaccountId, costcenterId, currPeriodAndDate);
            // User-saved check numbers override calculated WIP: pairs matched on center and object
            // are dropped from the calculated set, and the saved rows are appended with checknum
            // as qty. For example, a calculated qty 50 and a saved checknum 40 for the same pair
            // leave one row with qty 40.
            wipCostDataSet = wipCostDataSet.leftJoin(wipCostCheckUserDataSet).on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                    .select(wipCostDataSet.getRowMeta().getFieldNames(), new String[]{"checknum"}).finish()
                    .filter("checknum is null").select(wipCostDataSet.getRowMeta().getFieldNames()).union(wipCostCheckUserDataSet.select("costCenterId, costObjectId,checknum as qty"));
            // The empty-WIP failure applies only when no entry already names a cost object, since
            // otherwise those entries can still be saved.
            if (!existHasCostData) {
                if (wipCostDataSet.isEmpty()) {
                    // The cost center label is a localized word for all when none was given,
                    // otherwise its name.
                    String costCenterName = CadEmptyUtils.isEmpty(costcenterId)? ResManager.loadKDString("所有", "TerminalWipMatAllocService_1", "macc-aca-business", new Object[0]): getCostCenterName(costcenterId);
                    return String.format(ResManager.loadKDString("分配失败：%s成本中心不存在期末在产品数量及期末在产品成本调整数量。", "TerminalWipMatAllocService_2", "macc-aca-business", new Object[0]), costCenterName);
                }
            }
            //取得综合约当系数
            wipCostDataSet = wipCostDataSet.leftJoin(equivalentDataSet).on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                    .select(wipCostDataSet.getRowMeta().getFieldNames(), new String[]{"totalvalen"})
                    .finish();
            // Checked on a copy so that wipCostDataSet stays usable for the select below; if no
            // row found a coefficient there is nothing to weight.
            DataSet equivalentTotalDataSet = wipCostDataSet.copy().filter("totalvalen is not null");
            if (!existHasCostData && equivalentTotalDataSet.isEmpty()) {
                // 缺少综合系数
                return String.format(ResManager.loadKDString("分配失败。成本核算对象没有维护综合约当系数。%s", "TerminalWipMatAllocService_3", "macc-aca-business", new Object[0]), tipsBillNoStr.toString());
            }
            // Weight is ending quantity times coefficient; objects without a coefficient get 0 and
            // are then filtered out. For example, qty 20 with totalvalen 0.5 gives weight 10.
            wipCostDataSet = wipCostDataSet.select("costCenterId,costObjectId, " +
                    "case when totalvalen is null then 0 " +
                    "else qty *totalvalen end qty ")
                    .filter("qty is not null and qty!=0");
            // 按成本中心内各成本核算对象的约当数量占比分配
            terminalWipMatDataSet = calDataSet(terminalWipMatDataSet, wipCostDataSet, checktype);
        } else {
            //产量系数
            DataSet factnedCostObject = getFactnedCostObject(orgId, costcenterId, currPeriodAndDate);
            DataSet costObjectInput = getCostObjectInput(orgId, costaccountId, costcenterId, currPeriodAndDate);
            // Removes cost objects that have a finished output bill in the period by an anti-join:
            // left join, keep rows without a match, then drop the helper field.
            costObjectInput = costObjectInput.leftJoin(factnedCostObject).on("costObjectId", "removecostobject")
                    .select(costObjectInput.getRowMeta().getFieldNames(), new String[]{"removecostobject"}).finish()
                    .filter("removecostobject is null").removeFields("removecostobject");
            terminalWipMatDataSet = calDataSet(terminalWipMatDataSet, costObjectInput, checktype);
        }
        // Rows that already carry a cost object get allocation fields mirroring themselves, so
        // allocQty, allocSumQty and calQty all equal the entry's own qty or amount, and the full
        // value goes to its own object. Selecting by the allocated set's field names aligns the
        // columns for the union.
        if (existHasCostData && allocCostObjectDataSet != null) {
            String calFieldName = TerminalWipMatEnum.CHECKTYPE_QTY.getValue().equals(checktype) ? "qty" : "amount";
            final String[] fieldNames = allocCostObjectDataSet.getRowMeta().getFieldNames();
            final StringBuilder sqlBuilder = new StringBuilder();
            for (final String fieldName : fieldNames) {
                sqlBuilder.append(fieldName).append(',');
            }
            sqlBuilder.append("costObjectId as allocCostObjectId,").append(calFieldName).append(" as allocQty,").append(calFieldName)
                    .append(" as allocSumQty,").append(calFieldName).append(" as calQty");
            allocCostObjectDataSet = allocCostObjectDataSet.select(sqlBuilder.toString());
            terminalWipMatDataSet = terminalWipMatDataSet.union(allocCostObjectDataSet.select(
                    terminalWipMatDataSet.getRowMeta().getFieldNames()));
        }
        final StringBuilder logBuilder = new StringBuilder();
        // allocNum counts changes of cost center between consecutive rows, not saved records. Zero
        // falls through to the failure messages below.
        final int allocNum = this.saveData(terminalWipMatDataSet, checktype, logBuilder);
        if (allocNum > 0) {
            final String tips = String.format(ResManager.loadKDString("分配成功%s条数据。", "TerminalWipMatAllocService_4", "macc-aca-business", new Object[0]), allocNum);
            final String opType = ResManager.loadKDString("分配", "TerminalWipMatAllocService_12", "macc-aca-business", new Object[0]);
            // Drops the trailing comma after the last logged bill number.
            logBuilder.setLength(logBuilder.length() - 1);
            WriteLogUtils.writeLog(logService, RequestContext.get(), opType, tips + logBuilder, "aca_terminalwipmatcheck", "aca");
            return tips;
        }
        // Rejected-bill tips take precedence over the generic failure messages that follow.
        if (tipsBillNoStr.length() > 0) {
            return String.format(ResManager.loadKDString("分配失败。%s ", "TerminalWipMatAllocService_6", "macc-aca-business", new Object[0]), tipsBillNoStr);
        }
        if (TerminalWipMatEnum.CHECKCAL_EQUIVALENT.getValue().equals(checkcal)) {
            return String.format(ResManager.loadKDString("分配失败：“%s”成本中心不存在期末在产品数量及期末在产品成本调整数量。", "TerminalWipMatAllocService_7", "macc-aca-business", new Object[0]), getCostCenterName(costCenterIds));
        }
        return String.format(ResManager.loadKDString("分配失败：“%s”成本中心的成本核算对象，本期均有完工单，建议修改盘点分配算法。", "TerminalWipMatAllocService_8", "macc-aca-business", new Object[0]),getCostCenterName(costCenterIds));
    }

    /**
     * Joins the names of the loaded cost centers with commas and trims the trailing comma; no
     * match yields an empty string.
     */
    private String getCostCenterName(Set<Long> costCenterIds) {
        final DynamicObject[] costCenters = BusinessDataServiceHelper.load("bos_costcenter", "name", new QFilter[]{new QFilter("id", "in",costCenterIds)});
        final StringBuilder nameBuilder = new StringBuilder();
        for (final DynamicObject dynamicObject : costCenters) {
            final String name = dynamicObject.getString("name");
            nameBuilder.append(name).append(',');
        }
        if (nameBuilder.length() > 0) {
            nameBuilder.setLength(nameBuilder.length() - 1);
        }
        return nameBuilder.toString();
    }


    /**
     * Falls back to the id as text when the cost center cannot be loaded.
     */
    private String getCostCenterName(Long costCenterId) {
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "name", new QFilter[]{new QFilter("id", "=", costCenterId)});
        if (costCenter != null) {
            return costCenter.getString("name");
        }
        return String.valueOf(costCenterId);
    }

    /**
     * Consumes the DataSet it is given, so the caller passes a copy. Each row is classified in
     * priority order: unaudited, then zero value, then a period other than the current one. Only
     * rows that pass all three checks can set existHasCostData. The sets keep each bill number
     * once, and the messages are appended in the order unaudited, wrong period, zero value.
     */
    private StringBuilder getTipsBillNoStr(DataSet copy, String checktype, Long currentperiod) {
        StringBuilder tipsBuilder = new StringBuilder();
        HashSet<String> tipsSet = new HashSet<>();
        HashSet<String> tipsBillNOSet = new HashSet<>();
        HashSet<String> tipsAmountSet = new HashSet<>();
        String fieldName = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype) ? "amount" : "qty";
        // Reset so that a value from an earlier call on this instance does not carry into this
        // one.
        existHasCostData = false;
        while (copy.hasNext()) {
            Row row = copy.next();
            String billstatus = row.getString("billstatus");
            Long costObjectId = row.getLong("costObjectId");
            Long period = row.getLong("period");
            BigDecimal decimal = row.getBigDecimal(fieldName);
            if (!"C".equals(billstatus)) {
                tipsSet.add(row.getString("billno"));
            } else if (CadEmptyUtils.isEmpty(decimal)) {
                tipsAmountSet.add(row.getString("billno"));
            } else if (Long.compare(period, currentperiod) != 0) {
                tipsBillNOSet.add(row.getString("billno"));
            } else if (!CadEmptyUtils.isEmpty(costObjectId)) {
                existHasCostData = true;
            }
        }
        if (tipsSet.size() > 0) {
            tipsBuilder.append(ResManager.loadKDString("单据编号", "TerminalWipMatAllocService_9", "macc-aca-business", new Object[0]));
            tipsSet.stream().forEach(o -> tipsBuilder.append(o).append(','));
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            tipsBuilder.append(ResManager.loadKDString("数据未审核，不能进行分配。", "TerminalWipMatAllocService_10", "macc-aca-business", new Object[0]));
        }
        if (tipsBillNOSet.size() > 0) {
            tipsBuilder.append(ResManager.loadKDString("单据编号", "TerminalWipMatAllocService_9", "macc-aca-business", new Object[0]));
            tipsBillNOSet.stream().forEach(o -> tipsBuilder.append(o).append(','));
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            tipsBuilder.append(ResManager.loadKDString("数据，非成本账簿的当前期间，不能进行分配。", "TerminalWipMatAllocService_11", "macc-aca-business", new Object[0]));
        }
        if (tipsAmountSet.size() > 0) {
            tipsBuilder.append(ResManager.loadKDString("单据编号", "TerminalWipMatAllocService_9", "macc-aca-business", new Object[0]));
            tipsAmountSet.stream().forEach(o -> tipsBuilder.append(o).append(','));
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            tipsBuilder.append(ResManager.loadKDString("分配", "TerminalWipMatAllocService_12", "macc-aca-business", new Object[0]));
            String name =
                    TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype) ? TerminalWipMatEnum.CHECKTYPE_AMOUNT.getName() : TerminalWipMatEnum.CHECKTYPE_QTY.getName();
            tipsBuilder.append(name).append(ResManager.loadKDString("为0无法进行分配。", "TerminalWipMatAllocService_13", "macc-aca-business", new Object[0]));
        }
        return tipsBuilder;
    }

    /**
     * Relies on rows of one entry being adjacent: each change of entryid starts a new entry for
     * the residue logic. logBuilder receives bill numbers, each followed by a comma, for the
     * caller to trim. Returns the count of cost-center changes.
     */
    private int saveData(DataSet terminalWipMatDataSet, String checktype, StringBuilder logBuilder) {
        logBuilder.append(ResManager.loadKDString("单据编号为:", "TerminalWipMatAllocService_14", "macc-aca-business", new Object[0]));
        Long preCostCenterId = 0L;
        Long preEntryId = 0L;
        int allocNum = 0;
        DynamicObject adjDiffDy = null;
        BigDecimal diffNum = BigDecimal.ZERO;
        List<DynamicObject> saveDataList = new ArrayList<>(10);
        String calFieldName = TerminalWipMatEnum.CHECKTYPE_QTY.getValue().equals(checktype) ? "qty" : "amount";
        StringBuilder entryIdBuilder = new StringBuilder("update  t_aca_wipmatcheck_entry set fallocstatus ='1'  where fentryid in (");
        HashSet<Long> deleteAllocEntryIdSet = new HashSet<>();
        Boolean hasUnAllocData = false;
        while (terminalWipMatDataSet.hasNext()) {
            DynamicObject saveData = BusinessDataServiceHelper.newDynamicObject("aca_terminalwipmatallco");
            Row row = terminalWipMatDataSet.next();
            Long entryid = row.getLong("entryid");
            Long costCenterId = row.getLong("costCenterId");
            // Rounding scale is the unit precision for quantity allocation and the currency amount
            // precision for amount allocation; it defaults to 10 places when missing.
            Integer precision = row.getInteger("qty".equals(calFieldName) ? "precision" : "amtprecision");
            BigDecimal calQty = row.getBigDecimal("calQty");
            String allocstatus = row.getString("allocstatus");
            // Rows with a null or zero share are skipped and produce no record, for example
            // entries whose cost center found no weight in the left join of calDataSet.
            if (CadEmptyUtils.isEmpty(calQty)) {
                logger.error("存在分配为0 的数据 请检查。可能是引入的数据已经有完工记录导致成本核算对象被剔除");
                continue;
            }
            if (precision == null) {
                precision = 10;
            }
            calQty = calQty.setScale(precision, RoundingMode.HALF_UP);
            saveDataList.add(saveData);
            saveData.set("calqty", calQty);
            // Bill numbers are logged and counted only when the cost center changes from the
            // previous row.
            if (Long.compare(preCostCenterId, costCenterId) != 0) {
                logBuilder.append(row.getString("billno")).append(',');
                ++allocNum;
                preCostCenterId = costCenterId;
            }
            // 同一分录的尾差调整到分配数最大的一行
            if (Long.compare(preEntryId, entryid) != 0) {
                // On a new entry, the previous entry's residue is applied first. diffNum then
                // restarts at this entry's full qty or amount, and this row becomes the residue
                // candidate. For example, 10 split into thirds at scale 2 gives 3.33 three times
                // and a residue of 0.01, so the first row, which wins ties, becomes 3.34.
                preEntryId = entryid;
                adjDiff(adjDiffDy, diffNum);
                adjDiffDy = saveData;
                diffNum = row.getBigDecimal(calFieldName);
            } else {
                if (adjDiffDy == null) {
                    logger.error("出现异常adjDiffDy 等于null");
                    continue;
                }
                final BigDecimal preCalQty = adjDiffDy.getBigDecimal("calQty");
                // Keeps the earlier candidate on ties; only a strictly larger share replaces it.
                adjDiffDy = (preCalQty.compareTo(calQty) > 0) ? adjDiffDy : saveData;
            }
            // Entries already allocated have their previous records deleted before saving.
            // First-time entries are collected for the status update that marks them allocated.
            if (TerminalWipMatEnum.ALLOCSTATUS_ALLOC.getValue().equals(allocstatus)) {
                deleteAllocEntryIdSet.add(entryid);
            } else {
                hasUnAllocData = true;
                entryIdBuilder.append(row.getLong("entryid")).append(',');
            }
            // After the entry's last row, diffNum is the entry's value minus the sum of its
            // rounded shares.
            diffNum = diffNum.subtract(calQty);
            saveData.set("costcenter", costCenterId);
            this.setSaveDataValue(saveData, row);
            saveData.set("checktype", checktype);
        }
        // Applies the residue of the last entry, which no later change of entry would flush.
        this.adjDiff(adjDiffDy, diffNum);
        // Delete, save and status update share a new transaction so that they commit or roll back
        // together; the exception is rethrown after marking the rollback.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                if (saveDataList.size() > 0) {
                    if (deleteAllocEntryIdSet.size() > 0) {
                        DeleteServiceHelper.delete("aca_terminalwipmatallco", new QFilter[]{new QFilter("entryid", "in", deleteAllocEntryIdSet)});
                    }
                    SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
                    if (hasUnAllocData) {
                        // Replaces the trailing comma with the closing parenthesis of the IN list.
                        entryIdBuilder.setLength(entryIdBuilder.length() - 1);
                        entryIdBuilder.append(')');
                        final String sql = entryIdBuilder.toString();
                        DB.execute(DBRoute.of("cal"), sql);
                    }
                }
            } catch (Exception ex) {
                handle.markRollback();
                this.logger.error("{}引入失败 {}", algoKey, ex);
                throw ex;
            }
        }
        return allocNum;
    }

    /**
     * Spreads each check row over the cost objects of its cost center in proportion to their
     * weights. Weights are summed per center and object, zero sums are dropped, and each weight is
     * joined with its center total as allocSumQty. The left join on cost center alone fans one
     * check row into one row per object of that center. For example, weights A 30 and B 70 with an
     * amount of 200 give calQty 60 and 140.
     */
    private DataSet calDataSet(DataSet terminalWipMatDataSet, DataSet costObjectInput, final String checktype) {
        costObjectInput = costObjectInput.groupBy(new String[]{"costCenterId", "costObjectId"}).sum("qty").finish().filter("qty !=0");
        DataSet sumQtyCostObjectInput = costObjectInput.copy().groupBy(new String[]{"costCenterId"}).sum("qty").finish().filter("qty!=0");
        costObjectInput = costObjectInput.leftJoin(sumQtyCostObjectInput).on("costCenterId", "costCenterId")
                .select(costObjectInput.getRowMeta().getFieldNames(), new String[]{"qty as allocSumQty"})
                .finish();
        terminalWipMatDataSet = terminalWipMatDataSet.leftJoin(costObjectInput).on("costCenterId", "costCenterId")
                .select(terminalWipMatDataSet.getRowMeta().getFieldNames(), new String[]{"costObjectId as allocCostObjectId", "qty as allocQty", "allocSumQty"})
                .finish();
        final StringBuilder sqlBuilder = new StringBuilder();
        for (final String fieldName : terminalWipMatDataSet.getRowMeta().getFieldNames()) {
            sqlBuilder.append(fieldName).append(',');
        }
        final String calFieldName = TerminalWipMatEnum.CHECKTYPE_QTY.getValue().equals(checktype) ? "qty" : "amount";
        sqlBuilder.append("allocQty/allocSumQty * ").append(calFieldName).append(" as calQty");
        // saveData relies on this ordering to keep the rows of one entry together.
        terminalWipMatDataSet = terminalWipMatDataSet.select(sqlBuilder.toString()).orderBy(new String[]{"costCenterId", "entryid"});
        return terminalWipMatDataSet;
    }

    /**
     * User-saved WIP check numbers for the org, cost account and current period, narrowed to one
     * cost center when one is given.
     */
    private DataSet getWipCostCheckUserDataSet(Long orgId, Long costaccountId, Long costCenterId, DynamicObject currPeriodAndDate) {
        QFilter orgQf = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costCenterId)) {
            orgQf.and(new QFilter("costcenter", "=", costCenterId));
        }
        QFilter costAccountQf = new QFilter("costaccount", "=", costaccountId);
        QFilter periodQf = new QFilter("period", "=", currPeriodAndDate.getLong("currentperiod"));

        return QueryServiceHelper.queryDataSet(
                algoKey,
                "aca_wipcostchecksave",
                "costcenter as costCenterId,costobject as costObjectId ,checknum",
                new QFilter[]{orgQf, costAccountQf, periodQf},
                null);
    }

    /**
     * Cost centers of the accounting org with status C, enabled, and orgduty 4; returns an empty
     * set when none match.
     */
    private Set<Long> getCostCentersByOrg(long orgId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountorg", "=", orgId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        filters.add(new QFilter("orgduty", "=", 4L));

        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter","id",filters.toArray(new QFilter[0]));
        if (costCenters.isEmpty()) {
            return Collections.emptySet();
        }
        return costCenters.stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toSet());
    }

    /**
     * Copies source bill, entry, material and value fields from the row. costobject takes the
     * allocated cost object rather than the entry's own field.
     */
    private void setSaveDataValue(DynamicObject saveData, Row row) {
        saveData.set("entryid", row.getLong("entryid"));
        saveData.set("srcbillnumber", row.get("billno"));
        saveData.set("org", row.getLong("org"));
        saveData.set("costaccount", row.getLong("costaccount"));
        saveData.set("period", row.getLong("period"));
        saveData.set("srcbillrow", row.get("seq"));
        saveData.set("material", row.getLong("matId"));
        saveData.set("matversion", row.getLong("matVerId"));
        saveData.set("auxpty", row.getLong("matAuxId"));
        saveData.set("costobject", row.getLong("allocCostObjectId"));
        saveData.set("source", row.get("source"));
        saveData.set("qty", row.get("qty"));
        saveData.set("amount", row.get("amount"));
        saveData.set("unit", row.getLong("unit"));
        saveData.set("currency", row.getLong("currency"));
        saveData.set("modifytime", new Date());
        saveData.set("modifier", RequestContext.get().getCurrUserId());
    }

    /**
     * Adds the residue to the candidate's share; does nothing when there is no candidate or the
     * residue is zero.
     */
    private void adjDiff(DynamicObject adjDiffDy, BigDecimal diffNum) {
        if (adjDiffDy != null) {
            if(diffNum.compareTo(BigDecimal.ZERO) == 0){
                return;
            }
            final BigDecimal qtyAddDiff = adjDiffDy.getBigDecimal("calQty").add(diffNum);
            adjDiffDy.set("calqty", qtyAddDiff);
        }
    }


    /**
     * The weight per center and object is the sum of three parts: the period's planned output, the
     * previous period's ending WIP plus ending adjustment, and current start adjustments. Each
     * source is pre-summed, then merged by two full joins. The case expression takes whichever
     * side exists and adds both when both do. For example, plan 10 and prior result 5 for one pair
     * give 15.
     */
    private DataSet getCostObjectInput(Long orgId, Long costaccountId, Long costcenterId, DynamicObject currPeriodAndDate) {
        //计划产量
        DataSet planDataSet = this.buildPlanDataSet(orgId, costcenterId, currPeriodAndDate).groupBy(new String[]{"costCenterId", "costObjectId"}).sum("qty").finish();
        //核算结果
        DataSet preCalcResultDataSet = buildPreCalcResultDataSet(orgId, costaccountId, costcenterId, currPeriodAndDate).groupBy(new String[]{"costCenterId", "costObjectId"}).sum("qty").finish();
        //期初调整
        DataSet adjustCalcResultDataSet = buildAdjustCalcResultDataSet(orgId, costaccountId, costcenterId, currPeriodAndDate).groupBy(new String[]{"costCenterId", "costObjectId"}).sum("qty").finish();
        final String[] fieldNames = planDataSet.getRowMeta().getFieldNames();
        final String sql = "case when costObjectId is null then costObjectIdr else costObjectId end costObjectId ," +
                " case when costCenterId is null then costCenterIdr else costCenterId end costCenterId," +
                "case when qty is null then qtyr " +
                "when qtyr is null then qty " +
                "else qty+qtyr end qty";
        return planDataSet.fullJoin(preCalcResultDataSet).on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                .select(fieldNames, rightFieldNames)
                .finish().select(sql)
                .fullJoin(adjustCalcResultDataSet).on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                .select(fieldNames, rightFieldNames)
                .finish().select(sql);
    }

    /**
     * Audited planned output bills of the aca app with a business date inside the current period,
     * limited to product type C.
     */
    private DataSet buildPlanDataSet(Long orgId, Long costcenterId, DynamicObject currPeriodAndDate) {
        QFilter qfAppNum = new QFilter("appnum", "=", "aca");
        QFilter qfStartDate = new QFilter("bizdate", ">=", currPeriodAndDate.getDate("begindate"));
        QFilter qfEndDate = new QFilter("bizdate", "<=", currPeriodAndDate.getDate("enddate"));
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter accountorg = new QFilter("accountorg", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costcenterId)) {
            accountorg.and("costcenter", "=", costcenterId);
        }
        accountorg.and("costobject.producttype", "=", "C");

        return QueryServiceHelper.queryDataSet(algoKey,
                "cad_plannedoutputbill", "costcenter  as costCenterId, costobject as costObjectId,qty",
                new QFilter[]{accountorg, qfStartDate, qfEndDate, qfBillStatus, qfAppNum}, null);
    }


    /**
     * The previous period's finalResult entries; qty is ending WIP plus ending adjustment
     * quantity.
     */
    public DataSet buildPreCalcResultDataSet(Long orgId, Long costaccountId, Long costcenterId, DynamicObject currPeriodAndDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        if (!CadEmptyUtils.isEmpty(costcenterId)) {
            filter.and("costcenter", "=", costcenterId);
        }
        filter.and("period", "=", PeriodHelper.getPrePeriodId(currPeriodAndDate.getLong("currentperiod")));
        filter.and("entryentity.type", "=", "finalResult");
        filter.and("costobject.producttype", "=", "C");
        String selectFields = "costcenter  as costCenterId, costobject as costObjectId,entryentity.pdendqty + entryentity.endadjqty as qty";
        return QueryServiceHelper.queryDataSet(algoKey, "aca_calcresult", selectFields, filter.toArray(), null);
    }

    /**
     * Audited START adjustment bills of the current period; qty is the sub-entry material
     * adjustment quantity, and the entry id condition requires an existing entry.
     */
    public DataSet buildAdjustCalcResultDataSet(Long orgId, Long costaccountId, Long costcenterId, DynamicObject currPeriodAndDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costcenterId)) {
            filter.and("costcenter", "=", costcenterId);
        }
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", currPeriodAndDate.getLong("currentperiod"));
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.id", ">", 0L);
        filter.and("costobject.producttype", "=", "C");
        filter.and("adjusttype", "=", "START");
        String selectFields = "costcenter as costCenterId, costobject as costObjectId,entryentity.subentryentity.submatadjqty as qty";

        return QueryServiceHelper.queryDataSet(algoKey, "aca_wipadjustbill", selectFields, filter.toArray(), null);
    }

    private Set<Long> getFactnedCostObjectSet(Long orgId, Long costcenterId, DynamicObject currPeriodAndDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costcenterId)) {
            filter.and("costcenter", "=", costcenterId);
        }
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", currPeriodAndDate.getDate("begindate"));
        filter.and("bookdate", "<=", currPeriodAndDate.getDate("enddate"));
        filter.and("billstatus", "=", "C");
        final DataSet rows = QueryServiceHelper.queryDataSet(algoKey,
                "cad_factnedoutputbill", "entryentity.costobject as costobject", new QFilter[]{filter}, null);
        final HashSet<Long> costObjectIdSet = new HashSet<>();
        while (rows.hasNext()) {
            costObjectIdSet.add(rows.next().getLong("costobject"));
        }
        return costObjectIdSet;
    }

    /**
     * Cost objects with an audited finished output bill booked in the current period, aliased
     * removecostobject for the anti-join in the caller.
     */
    private DataSet getFactnedCostObject(Long orgId, Long costcenterId, DynamicObject currPeriodAndDate) {
        QFilter filter = new QFilter("org", "=", orgId);
        if (!CadEmptyUtils.isEmpty(costcenterId)) {
            filter.and("costcenter", "=", costcenterId);
        }
        filter.and("appnum", "=", "aca");
        filter.and("bookdate", ">=", currPeriodAndDate.getDate("begindate"));
        filter.and("bookdate", "<=", currPeriodAndDate.getDate("enddate"));
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.queryDataSet(algoKey,
                "cad_factnedoutputbill", "entryentity.costobject as removecostobject", new QFilter[]{filter}, null);
    }

    /**
     * Equivalent coefficients of the current period, limited to cost objects in the calculation
     * range.
     */
    private DataSet getEquivalentDataSet(final Long orgId, final Long costaccountId, final Long currentperiod, Set<Long> calcCurPeriodCostobjectRange) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", currentperiod);
        filter.and("entryentity.costobject", "in", calcCurPeriodCostobjectRange);

        final String selectFields = "entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity.totalvalen as totalvalen";
        return QueryServiceHelper.queryDataSet(algoKey, "aca_equivalent", selectFields, filter.toArray(), null);
    }

    /**
     * Returns null when the org has no setting, which the caller treats as the defaults.
     */
    private DynamicObject getOrgCheckSetting(final Long orgId) {
        return BusinessDataServiceHelper.loadSingle("aca_checksetting",
                "checktype,checkcal", new QFilter[]{
                        new QFilter("org", "=", orgId)});
    }

    /**
     * Header fields plus one row per entry; entryid, qty, amount, costObjectId and allocstatus
     * drive the filters, the tips and the saved records.
     */
    private String getSelectFieldNames() {
        return "id,billno,org,costcenter as costCenterId,costaccount,currency,currency.amtprecision as amtprecision,period," +
                "billstatus,entryentity.id as entryid,entryentity.seq as seq,entryentity.allocstatus as allocstatus," +
                "entryentity.material as matId," +
                "entryentity.matversion as matVerId,entryentity.auxpty as matAuxId,entryentity.unit as unit,entryentity.unit.precision as precision," +
                "entryentity.qty as qty,entryentity.amount as amount,entryentity.costobject as costObjectId,entryentity.source as source";
    }
}
