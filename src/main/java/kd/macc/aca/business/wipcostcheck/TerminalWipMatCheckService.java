/*
 * Builds terminal work-in-process material check bills for one accounting organization and cost
 * account in the account's current period. It picks cost objects that use cost method RO, belong
 * to the chosen or validated cost centers, and fall in the period's calculation range. It then
 * reads the in-process quantity entries of their in-house and outsourced work orders, sets the
 * version to 0 for materials without version control, and sums the quantities. The rows are joined
 * back to their cost objects and packed into unsaved bills, one cost center at a time. Finally, in
 * a new transaction, it can delete the period's existing data, saves the bills, logs the operation
 * and returns a localized result message.
 */
package kd.macc.aca.business.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 盘点数据引入
 */
public class TerminalWipMatCheckService {

    private static final Log logger = LogFactory.getLog(TerminalWipMatCheckService.class);
    /**
     * Tag passed to the data set queries of the import.
     */
    private static final String algoKey = "TerminalWipMatCheckService";

    /**
     * Operation log service handed to WriteLogUtils once an import produces a message.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Columns that exist under the same name in the joined check row and in a bill entry, so each
     * one is copied across unchanged.
     */
    private static final String[] entryFieldNames = new String[] {
            "material", "matversion", "auxpty", "unit", "qty",
            "costmaterial", "costauxpty", "lot"
    };


    /**
     * Every outcome, including validation failures, comes back as a localized message string
     * rather than an exception. With costcenterId empty, every enabled cost center of the org with
     * org duty 4 is considered; otherwise only the given one is considered.
     */
    public String importDataByHand(Long orgId, Long costaccountId, Date currPeriodEndDate,
                                   Long costcenterId,boolean deleteData) {
        // Stops before any query when the org, account or period end date is missing.
        if (CadEmptyUtils.isEmpty(orgId) || CadEmptyUtils.isEmpty(costaccountId)
                || currPeriodEndDate == null) {
            return ResManager.loadKDString("核算组织或成本账簿或成本账簿当前期间为空，请检查。",
                    "TerminalWipMatCheckService_0", "macc-aca-business");
        }

        //获取成本中心
        QFilter costCenterQf;
        if (CadEmptyUtils.isEmpty(costcenterId)) {
            QFilter filter = new QFilter("accountorg", QCP.equals, orgId);
            QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
            QFilter orgdutyFilter = new QFilter("orgduty", QCP.equals, 4L);
            List<Object> costCenterList = QueryServiceHelper.queryPrimaryKeys("bos_costcenter",
                    new QFilter[] {filter, enableFilter, orgdutyFilter}, null, -1);

            if (CadEmptyUtils.isEmpty(costCenterList)) {
                return ResManager.loadKDString("当前核算组织未找到可用的成本中心，请检查。",
                        "TerminalWipMatCheckService_1", "macc-aca-business");
            }
            //校验成本中心 是否可以执行引入配料明细
            String tip = checkCenter(orgId, costCenterList);
            if (!StringUtils.isEmpty(tip)) {
                return tip;
            }
            // The list here still holds the 0L that checkCenter appended.
            costCenterQf =
                    new QFilter("costcenter", QCP.in, costCenterList);
        } else {
            List<Object> costCenterList = new ArrayList<>();
            costCenterList.add(costcenterId);
            //校验成本中心 是否可以执行引入配料明细
            String tip = checkCenter(orgId, costCenterList);
            if (!StringUtils.isEmpty(tip)) {
                return tip;
            }
            // A single cost center uses an equals filter, so the temporary list passed to
            // checkCenter does not affect it.
            costCenterQf =
                    new QFilter("costcenter", QCP.equals, costcenterId);
        }

        //成本计算方法为工单法(RO)且属于所选成本中心的核算对象
        QFilter orgQf = new QFilter("org", QCP.equals, orgId);
        QFilter bizTypeQf = new QFilter("biztype", QCP.equals, "RO");
        List<Object> roCostObjectIds =
                QueryServiceHelper.queryPrimaryKeys("cad_costobject", new QFilter[] {orgQf, costCenterQf, bizTypeQf}, null, -1);
        //核算对象读取分录，作为生成的终产品成本核对的分录；
        Long currPeriod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
        //只保留本期有计算结果或计算范围的核算对象
        Set<Long> calcCurPeriodCostobjectRange = AcaCalcRangeHelper.getCalResultAndPlanCostObject(orgId, costaccountId, currPeriod, 0L);
        // Keeps only cost objects that have a calculation result or are in the calculation range
        // of the current period. The list may become empty even when RO cost objects exist.
        roCostObjectIds.retainAll(calcCurPeriodCostobjectRange);
        if (CadEmptyUtils.isEmpty(roCostObjectIds)) {
            return ResManager.loadKDString("引入失败。未找到成本计算方法=工单法且有期初或本期投入的成本核算对象，不能执行“引入组件清单”。",
                    "TerminalWipMatCheckService_2", "macc-aca-business");
        }

        DataSet costObjectRows = QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
                "id,probill,isoutsource,costcenter,material.masterid as costmaterial,auxpty as costauxpty",
                new QFilter[] {
                        new QFilter("id", QCP.in, roCostObjectIds)},
                null);
        // Maps a work order entry id (probill) to its cost object id. If two cost objects share a
        // probill, the one read last wins.
        Map<Long, Long> proEntryToCostObjIdMap = new HashMap<>(32);

        Set<Long> proBillIds = new HashSet<Long>(16);
        Set<Long> outProBillIds = new HashSet<Long>(16);
        // The copy is iterated so that costObjectRows stays unread for the join further down.
        DataSet costObjectRowsCopy = costObjectRows.copy();
        while (costObjectRowsCopy.hasNext()) {
            Row costObjectRow = costObjectRowsCopy.next();
            Long probill = costObjectRow.getLong("probill");
            Long costObjId = costObjectRow.getLong("id");
            // Outsourced cost objects are looked up in om_mftstock and the others in pom_mftstock,
            // so their order entry ids are kept apart.
            if (costObjectRow.getBoolean("isoutsource")) {
                outProBillIds.add(probill);
            } else {
                proBillIds.add(probill);
            }
            //工单分录id，以及对应的成本核算对象id
            proEntryToCostObjIdMap.put(probill, costObjId);
        }
        costObjectRowsCopy.close();

        //生产工单(pom_mftstock)的在产数量分录(stockentry),工单分录(orderentryid)
        DataSet mftOrderRows =
                QueryServiceHelper.queryDataSet(algoKey, "pom_mftstock", getQueryFieldNames(),
                        new QFilter[] {new QFilter("orderentryid", QCP.in, proBillIds)}, null);
        //委外工单(om_mftstock)的在产数量分录(stockentry),工单分录(orderentryid)
        DataSet omMftOrderRows =
                QueryServiceHelper.queryDataSet(algoKey, "om_mftstock", getQueryFieldNames(),
                        new QFilter[] {new QFilter("orderentryid", QCP.in, outProBillIds)}, null);

        // Both queries use getQueryFieldNames, so their columns match and the union lines up.
        mftOrderRows = mftOrderRows.union(omMftOrderRows);

        HashSet<Long> matIdSet = new HashSet<>();
        // Collects material ids from a copy so that mftOrderRows can still be joined afterwards.
        DataSet mftOrderRowsCopy = mftOrderRows.copy();
        while (mftOrderRowsCopy.hasNext()) {
            Row next = mftOrderRowsCopy.next();
            Long material = next.getLong("material");
            matIdSet.add(material);
        }
        mftOrderRowsCopy.close();

        // The left join leaves enableVersionMat null for materials without version control. Their
        // matversion then becomes 0 before grouping. For example, two stock entries of such a
        // material, with versions V1 and V2 and qty 3 and 2, merge into one row with version 0 and
        // qty 5.
        DataSet bomVersionDs = getBomVersionDs(matIdSet);
        //未启用物料版本的物料，版本置为0
        mftOrderRows = mftOrderRows.leftJoin(bomVersionDs)
                .on("material", "enableVersionMat")
                .select(new String[] {"orderentryid", "unit", "material",
                        "lot",
                        "qty", "auxpty", "case when enableVersionMat>0 " + " then matversion else 0L end matversion"})
                .finish()
                .groupBy(new String[] {"orderentryid", "unit", "material", "matversion",
                        "lot",
                        "auxpty"})
                .sum("qty")
                .finish();

        TerminalWipMatEnum checkType = getCheckType(orgId);

        // Adds the cost object columns (costcenter, costmaterial, costauxpty and others) to each
        // quantity row. Zero sums are dropped, and sorting by costcenter keeps each cost center's
        // rows together for the bill split below.
        DataSet terWipMatCheckDataSet = mftOrderRows.leftJoin(costObjectRows).on("orderentryid", "probill")
                .select(mftOrderRows.getRowMeta().getFieldNames(), costObjectRows.getRowMeta().getFieldNames())
                .finish()
                //剔除本期在产为0发生，不生成分录。
                .filter("qty!=0")
                .orderBy(new String[] {"costcenter"});

        Long preCostCenter = 0L;
        ArrayList<DynamicObject> saveDataList = new ArrayList<>();
        //读取核算账簿
        DynamicObject result =
                QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                        new QFilter[] {new QFilter("id", QCP.equals, costaccountId)});
        // Each bill gets the currency of the cost account's calculation policy.
        Long currency = result.getLong("currency");

        DynamicObject terWipMatCheckDy = null;
        //每张单据最多 1000 条分录
        final int maxNum = 1000;
        int num = 0, entrySeq = 0;
        long currUserId = RequestContext.get().getCurrUserId();
        // Bills are saved as status C with auditor and audit date stamped, except when the org's
        // check type is by amount. Those bills stay at status A with no auditor.
        String billstatus = "C";
        if (TerminalWipMatEnum.CHECKTYPE_AMOUNT == checkType) {
            billstatus = "A";
        }
        Date date = new Date();
        while (terWipMatCheckDataSet.hasNext()) {
            Row terWipMatCheck = terWipMatCheckDataSet.next();
            Long costCenterId = terWipMatCheck.getLong("costcenter");
            Long probillId = terWipMatCheck.getLong("probill");
            BigDecimal qty = terWipMatCheck.getBigDecimal("qty");
            Long material = terWipMatCheck.getLong("material");

            // Rows without a material or with zero quantity produce no entry and do not count
            // toward the entry limit.
            if (CadEmptyUtils.isEmpty(material) || CadEmptyUtils.isEmpty(qty)
                    || BigDecimal.ZERO.compareTo(qty) == 0) {
                continue;
            }

            // Starts a new bill on the first row, when the cost center changes, or after 1000
            // counted rows. For example, 2500 counted rows for one cost center give bills of 1000,
            // 1000 and 500. Because num is incremented before the cost object check, rows skipped
            // there still count.
            if (preCostCenter.compareTo(costCenterId) != 0 || num >= maxNum || terWipMatCheckDy == null) {
                preCostCenter = costCenterId;
                num = 0;
                entrySeq = 0;
                terWipMatCheckDy = BusinessDataServiceHelper.newDynamicObject("aca_terminalwipmatcheck");

                // A failure to get a bill number closes the data set and returns at once, so
                // nothing is deleted or saved.
                try {
                    String number = CodeRuleServiceHelper.getNumber("aca_terminalwipmatcheck", terWipMatCheckDy,
                            String.valueOf(orgId));
                    terWipMatCheckDy.set("billno", number);
                } catch (Exception e) {
                    logger.error("单据编号获取失败,请检查是否启用编号规则。", e);
                    terWipMatCheckDataSet.close();
                    return ResManager.loadKDString("单据编号获取失败，请检查是否启用编号规则。",
                            "TerminalWipMatCheckService_3", "macc-aca-business");
                }
                terWipMatCheckDy.set("org", orgId);
                terWipMatCheckDy.set("costcenter", costCenterId);
                terWipMatCheckDy.set("costaccount", costaccountId);
                terWipMatCheckDy.set("currency", currency);
                terWipMatCheckDy.set("bookdate", currPeriodEndDate);
                terWipMatCheckDy.set("period", currPeriod);
                terWipMatCheckDy.set("billstatus", billstatus);

                terWipMatCheckDy.set("creator", currUserId);
                terWipMatCheckDy.set("createtime", date);
                terWipMatCheckDy.set("modifier", currUserId);
                terWipMatCheckDy.set("modifytime", date);

                if("C".equals(billstatus)){
                    terWipMatCheckDy.set("auditor", currUserId);
                    terWipMatCheckDy.set("auditdate", date);
                }
                // The bill is queued as soon as it is created; its entries are added afterwards
                // through the same object.
                saveDataList.add(terWipMatCheckDy);
            }

            num++;
            DynamicObjectCollection entryentity = terWipMatCheckDy.getDynamicObjectCollection("entryentity");
            Long costObjectId = proEntryToCostObjIdMap.get(probillId);
            // A row whose order entry has no mapped cost object is logged and skipped, but it has
            // already been counted in num.
            if (CadEmptyUtils.isEmpty(costObjectId)) {
                logger.error("工单分录id{}，没有对应的成本核算对象", probillId);
                continue;
            }
            DynamicObject entry = entryentity.addNew();
            entrySeq++;
            // Entry ids are drawn explicitly from the entry table's id sequence, and seq restarts
            // at 1 in each bill.
            long entryId = getLongId("t_aca_wipmatcheck_entry");
            entry.set("id", entryId);
            entry.set("seq", entrySeq);
            entry.set("costobject", costObjectId);
            entry.set("source", "syscal");
            entry.set("allocstatus", "0");
            // costmaterial and costauxpty come from the cost object side of the join, and the
            // other fields come from the summed work order row.
            for (String fieldName : entryFieldNames) {
                entry.set(fieldName, terWipMatCheck.get(fieldName));
            }
        }
        terWipMatCheckDataSet.close();

        int delete = 0;
        StringBuilder tips = new StringBuilder();

        // Deletion and saving share a new transaction. Any exception marks it for rollback, so the
        // deletes are undone as well, and the exception message becomes the result.
        try(TXHandle handle = TX.requiresNew()){
            try {
                // Allocation details are removed for the whole org, account and period. Check
                // bills are removed only for the selected cost centers, and only their count is
                // reported.
                if (deleteData) {
                    QFilter costaccountQf = new QFilter("costaccount", QCP.equals, costaccountId);
                    QFilter currPeriodQf = new QFilter("period", QCP.equals, currPeriod);
                    QFilter[] qFilters = {orgQf ,costaccountQf , costCenterQf, currPeriodQf};

                    //删除配料明细
                    DeleteServiceHelper.delete("aca_terminalwipmatallco",
                            new QFilter[] {orgQf, costaccountQf, currPeriodQf});
                    //删除盘点明细
                    delete = DeleteServiceHelper.delete("aca_terminalwipmatcheck", qFilters);

                }

                String deleteStr = delete < 1 ? "" : String
                        .format(ResManager.loadKDString("删除%s条数据", "TerminalWipMatCheckService_4", "macc-aca-business"), delete);

                if (saveDataList.size() > 0) {
                    OperationResult resultOp = OperationServiceHelper.executeOperate("save", "aca_terminalwipmatcheck",
                            saveDataList.toArray(new DynamicObject[0]), OperateOption.create());
                    // The success count is the number of saved primary keys. When the operation is
                    // not fully successful, the failed count is the queued total minus that
                    // number, and only the first validation message is shown.
                    int size = resultOp.getSuccessPkIds().size();
                    if (size > 0) {
                        String info = String.format(ResManager.loadKDString("引入成功 %s 条数据。", "TerminalWipMatCheckService_5", "macc-aca-business"),
                                size);
                        tips.append(info);
                    }
                    if (!resultOp.isSuccess()) {
                        String message =
                                resultOp.getValidateResult().getValidateErrors().get(0).getAllErrorInfo()
                                        .get(0).getMessage();
                        String info = String.format(ResManager.loadKDString("失败%s条数据。", "TerminalWipMatCheckService_6", "macc-aca-business"),
                                saveDataList.size() - size);
                        tips.append(info);
                        tips.append(message);

                    }
                    tips.append(deleteStr);
                } else {
                    tips.append(deleteStr);
                }
            }catch (Exception e){
                handle.markRollback();
                logger.error("{}引入失败 {}", algoKey, e);
                tips.append(e.getMessage());
            }
        }

        // An empty message means nothing was saved or deleted. It is reported together with the
        // check type name, and no operation log is written.
        if(tips.length()<1){
            return String.format(ResManager.loadKDString("盘点方式为%s，没有符合引入条件的数据。",
                    "TerminalWipMatCheckService_7", "macc-aca-business"),checkType.getName());
        }

        // The operation log records the same text that is returned to the caller.
        String opType = ResManager.loadKDString("引入组件清单", "TerminalWipMatCheckService_8", "macc-aca-business");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, tips.toString(),
                "aca_terminalwipmatcheck", "aca");
        return tips.toString();
    }



    /**
     * Draws the next long id from the sequence kept for the given table name.
     */
    private Long getLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    /**
     * Returns null when the import may go on, or a message naming the blocking cost centers. An
     * empty list passes at once.
     */
    private String checkCenter(Long orgId, List<Object> costCenterList) {
        if (CadEmptyUtils.isEmpty(costCenterList)) {
            return null;
        }
        // Adding 0L also fetches rules stored with cost center 0, which the list itself never
        // holds.
        costCenterList.add(0L);
        QFilter orgQf = new QFilter("accountorg", QCP.equals, orgId);
        QFilter costcenterQf = new QFilter("costcenter", QCP.in, costCenterList);
        DataSet rows = QueryServiceHelper.queryDataSet("checkCenter", "cad_costobjectrule",
                "costcenter,costcenter.name as name,biztype", new QFilter[] {orgQf, costcenterQf}, null);
        HashSet<Long> idSet = new HashSet<>();
        boolean orgRoRule = false;
        StringBuilder keyBuilder = new StringBuilder(ResManager
                .loadKDString("引入失败。成本中心“", "TerminalWipMatCheckService_9", "macc-aca-business"));
        while (rows.hasNext()) {
            Row row = rows.next();
            //biztype	成本计算方法	RO为工单法
            String biztype = row.getString("biztype");
            Long costcenter = row.getLong("costcenter");
            // A rule with another cost method marks its cost center as blocking, once per id. Rows
            // whose cost center CadEmptyUtils reports as empty are skipped.
            if (!"RO".equals(biztype)) {
                if (CadEmptyUtils.isEmpty(costcenter) || idSet.contains(costcenter)) {
                    continue;
                }
                //记录有问题的成本中心
                keyBuilder.append(row.getString("name")).append('，');
                idSet.add(costcenter);
            } else {
                // An RO rule on a specific cost center allows the import immediately. An RO rule
                // without one only sets orgRoRule.
                if (!CadEmptyUtils.isEmpty(costcenter)) {
                    rows.close();
                    return null;
                }
                orgRoRule = true;
            }
        }
        rows.close();
        if (orgRoRule) {
            // With an RO rule without a cost center, the import is allowed if any cost center
            // other than the appended 0L is left after removing the blocking ones. For example,
            // [5, 7, 0] with 5 blocking becomes [7, 0], size 2, so it passes. If both 5 and 7 are
            // blocking, only [0] remains and the message names both.
            costCenterList.removeAll(idSet);
            if (costCenterList.size() > 1) {
                return null;
            }
        }
        // Reached also when no rule rows were found at all.
        if (CadEmptyUtils.isEmpty(idSet)) {
            return ResManager.loadKDString("所有成本中心的成本核算对象规则中的成本计算方法≠工单法，请检查。",
                    "TerminalWipMatCheckService_10", "macc-aca-business");
        }
        // Removes the trailing separator after the last cost center name.
        keyBuilder.setLength(keyBuilder.length() - 1);
        return keyBuilder.append(ResManager.loadKDString("”的成本计算方法≠工单法，不能执行“引入组件清单”。",
                "TerminalWipMatCheckService_11", "macc-aca-business")).toString();
    }

    /**
     * 获取核算组织的盘点方式
     */
    private TerminalWipMatEnum getCheckType(Long orgId) {

        // Defaults to quantity-based checking when the org has no check setting. Any stored value
        // other than the amount value also counts as quantity.
        TerminalWipMatEnum checkType = TerminalWipMatEnum.CHECKTYPE_QTY;
        DynamicObject loadData = BusinessDataServiceHelper.loadSingle("aca_checksetting", "checktype",
                new QFilter[] {new QFilter("org", QCP.equals, orgId)});

        if(CadEmptyUtils.isEmpty(loadData)){
            return checkType;
        }
        String checktype = loadData.getString("checktype");
        checkType = TerminalWipMatEnum.CHECKTYPE_AMOUNT.getValue().equals(checktype)
                ? TerminalWipMatEnum.CHECKTYPE_AMOUNT : TerminalWipMatEnum.CHECKTYPE_QTY;
        return checkType;
    }

    /**
     * Aliases the stock entry columns to the names used by the grouping, the join and
     * entryFieldNames. Both work order queries use this string.
     */
    private String getQueryFieldNames() {
        return "orderentryid,baseunitid as unit," + "stockentry.materielmasterid as material,"
                + "stockentry.bomreversion as matversion," + "stockentry.lot as lot,"
                + "stockentry.wipqty as qty," + "stockentry.childauxpropertyid as auxpty";
    }

    /**
     * 查询启用辅助属性且辅助属性影响价格的物料
     *
     * @param materialIdSet 物料主键
     * @return bd_material > id as effectpricemat
     */
    @SuppressWarnings("unused")
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        // 物料是启用辅助属性的且辅助属性字段影响价格
        QFilter filter = new QFilter("id", QCP.in, materialIdSet);
        filter.and("isuseauxpty", QCP.equals, Boolean.TRUE);
        filter.and("auxptyentry.isaffectprice", QCP.equals, Boolean.TRUE);
        return QueryServiceHelper.queryDataSet("getAffectPriceDsmat", "bd_material",
                "id as effectpricemat", new QFilter[] {filter}, null).distinct();
    }

    /**
     * 查询启用物料版本的物料
     *
     * @return bd_material > id as enableVersionMat
     */
    private DataSet getBomVersionDs(HashSet<Long> matIdSet) {
        // Returns each matching material id once, and the filter keeps only materials with version
        // control enabled. The left join above uses this to set the version to 0 for all other
        // materials.
        QFilter filter = new QFilter("id", QCP.in, matIdSet);
        // 物料启用物料版本
        filter.and("isenablematerialversion", QCP.equals, Boolean.TRUE);
        return QueryServiceHelper.queryDataSet("getBomVersionDs", "bd_material",
                "id as enableVersionMat", new QFilter[] {filter}, null).distinct();
    }
}
