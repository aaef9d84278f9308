/*
 * Decides whether material cost may be calculated by component list, from the biztype of an
 * organization's status C cad_costobjectrule records. Two overloads return a localized message
 * when the setting is not allowed and null when it is. One checks a given cost center and falls
 * back to the org-wide rule; the other covers the organization when no center is chosen. A boolean
 * check and a set builder answer the same question across all rules, and the set builder matches
 * them against the organization's enabled bos_costcenter records.
 */
package kd.macc.aca.business.wipallocstd;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 描述：在产品分配标准的服务类
 *
 */
public class WipAllocStdService {
    /**
     * Used only to record the fallback from a cost center rule to the org-wide rule.
     */
    private static Log logger = LogFactory.getLog(WipAllocStdService.class);

    private WipAllocStdService() {
    }

    /**
     * 是否可以按"组件清单"计算-成本中心
     *
     * @param orgId        核算组织
     * @param costCenterId 成本中心
     * @param costCenterName 成本中心名称
     * @param subEleType   成本子要素类型
     * @return 不允许时的提示信息，允许时为null
     */
    public static String isAllowAssemblyByOrgCc(long orgId, long costCenterId, String costCenterName, String subEleType) {
        // 前置条件
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter costCenterQf = new QFilter("costcenter", "=", costCenterId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObject costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", new QFilter[]{orgQf, costCenterQf, billStatusQf});
        // There is no rule for this center, so the query is repeated with costcenter = 0. That
        // rule acts as the org-wide rule for centers that have none of their own.
        if (costObjRule == null) {
            // 若成本中心参数未设置，读取核算组织参数
            logger.info("\u6839\u636e\u6838\u7b97\u7ec4\u7ec7\u6210\u672c\u4e2d\u5fc3\u672a\u83b7\u53d6\u5230\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\uff0c\u4f7f\u7528\u6838\u7b97\u7ec4\u7ec7\u83b7\u53d6\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219");
            costCenterQf = new QFilter("costcenter", "=", 0L);
            costObjRule = QueryServiceHelper.queryOne("cad_costobjectrule", "biztype", new QFilter[]{orgQf, costCenterQf, billStatusQf});
        }
        // This is checked before the subelement type, so a missing rule is reported even when
        // subEleType is empty.
        if (costObjRule == null) {
            return ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u6838\u7b97\u7ec4\u7ec7-\u6210\u672c\u4e2d\u5fc3\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "WipAllocStdService_0", "macc-aca-business");
        }
        String bizType = costObjRule.getString("biztype");
        if (CadEmptyUtils.isEmpty(subEleType)) {
            return ResManager.loadKDString("\u6210\u672c\u5b50\u8981\u7d20\u7c7b\u578b\u4e3a\u7a7a\u3002", "WipAllocStdService_1", "macc-aca-business");
        }
        // Only a subelement type equal to SUB_ELEMENT_TYPE_MAT reaches the biz type check. For
        // example, a rule whose biztype is not BIZ_TYPE_RO returns the formatted message naming
        // costCenterName, while BIZ_TYPE_RO returns null.
        if (!SUB_ELEMENT_TYPE_MAT.equals(subEleType)) {
            return ResManager.loadKDString("\u6210\u672c\u5b50\u8981\u7d20\u7c7b\u578b\u4e0d\u4e3a\u7269\u6599\u3002", "WipAllocStdService_2", "macc-aca-business");
        } else {
            if (!BIZ_TYPE_RO.equals(bizType)) {
                return String.format(ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u201c%s\u201d\u5bf9\u5e94\u7684\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u672a\u5e94\u7528\u201c\u5de5\u5355\u6cd5\u201d\u8ba1\u7b97\u65b9\u6cd5\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u201c\u6309\u7ec4\u4ef6\u6e05\u5355\u8ba1\u7b97\u201d\u3002", "WipAllocStdService_5", "macc-aca-business"), costCenterName);
            }
        }
        return null;
    }
    /**
     * 判断是否所有的成本核算对象规则都是工单法
     * @param orgId 核算组织
     * @return 是否全部为工单法
     */
    public static boolean isCostObjectRuleAllRoType(long orgId){
        // 前置条件
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        // The method returns false at the first rule whose biztype differs from BIZ_TYPE_RO. With
        // no rules the loop never runs, and the result is true.
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype", new QFilter[]{orgQf, billStatusQf});
        for (DynamicObject rule : costObjRule){
            String bizType = rule.getString("biztype");
            if (!BIZ_TYPE_RO.equals(bizType)){
                return false;
            }
        }
        return true;

    }

    /**
     * 是否可以按"组件清单"计算-核算组织
     * 没有选择成本中心使用该方法获取
     * @param orgId 核算组织
     * @param subEleType 成本子要素类型
     * @return 不允许时的提示信息，允许时为null
     */
    public static String isAllowAssemblyByOrgCc(long orgId, String subEleType) {
        // 前置条件
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype", new QFilter[]{orgQf, billStatusQf});
        // There is no fallback here: every rule of the org counts, whichever center it names.
        if (CadEmptyUtils.isEmpty(costObjRule)){
            return ResManager.loadKDString("\u672a\u83b7\u53d6\u5230\u6838\u7b97\u7ec4\u7ec7-\u6210\u672c\u4e2d\u5fc3\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u3002", "WipAllocStdService_0", "macc-aca-business");
        }
        // 不为工单法的成本核算对象
        for (DynamicObject rule : costObjRule){
            String bizType = rule.getString("biztype");
            // One non-RO rule is enough to block the setting, whether it names a center or is
            // org-wide. This is reported before the subelement type is checked.
            if (!BIZ_TYPE_RO.equals(bizType)){
                return ResManager.loadKDString("\u6210\u672c\u4e2d\u5fc3\u4e3a\u7a7a\u65f6\uff0c\u5b58\u5728\u6210\u672c\u6838\u7b97\u5bf9\u8c61\u89c4\u5219\u672a\u5e94\u7528\u201c\u5de5\u5355\u6cd5\u201d\u8ba1\u7b97\u65b9\u6cd5\uff0c\u4e0d\u80fd\u8bbe\u7f6e\u201c\u6309\u7ec4\u4ef6\u6e05\u5355\u8ba1\u7b97\u201d\u3002", "WipAllocStdService_6", "macc-aca-business");
            }
        }
        if (CadEmptyUtils.isEmpty(subEleType)) {
            return ResManager.loadKDString("\u6210\u672c\u5b50\u8981\u7d20\u7c7b\u578b\u4e3a\u7a7a\u3002", "WipAllocStdService_1", "macc-aca-business");
        }
        if (!SUB_ELEMENT_TYPE_MAT.equals(subEleType)) {
            return ResManager.loadKDString("\u6210\u672c\u5b50\u8981\u7d20\u7c7b\u578b\u4e0d\u4e3a\u7269\u6599\u3002", "WipAllocStdService_2", "macc-aca-business");
        }
        return null;
    }


    /**
     * 获取当前核算组织下成本核算对象规则为工单法的成本中心（包含成本中心为空的规则）
     *
     * @param orgId        核算组织
     * @return 成本中心id集合
     */
    public static Set<Long> getAllowAssemblyCC(long orgId) {
        // 拿到当前核算组织所有成本中心
        Set<Long> costCentersByOrg = getCostCentersByOrg(orgId);
        // With no enabled centers nothing can qualify, so the empty set is returned without
        // reading the rules.
        if (costCentersByOrg.isEmpty()){
            return costCentersByOrg;
        }
        // 获取到当前核算组织成本核算对象规则为工单法的 成本中心
        Set<Long>  roCostCenters = Sets.newHashSetWithExpectedSize(16);


        // 前置条件
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObjectCollection objRuleCol = QueryServiceHelper.query("cad_costobjectrule", "costcenter,biztype", new QFilter[]{orgQf, billStatusQf});
        boolean orgRoRule = false;
        // An org that has centers but no rules allows none of them.
        if (objRuleCol.isEmpty()){
            return Collections.emptySet();
        }else {
            for (DynamicObject objRule : objRuleCol){
                long costCenter = objRule.getLong("costcenter");
                String bizType = objRule.getString("biztype");
                // A rule that names a center decides that center directly. RO adds the center to
                // the result; any other type removes it from the pool that an org-wide RO rule
                // adds later.
                if (!CadEmptyUtils.isEmpty(costCenter)){
                    if (bizType.equals(BIZ_TYPE_RO)){
                        roCostCenters.add(costCenter);
                        continue;
                    }else {
                        costCentersByOrg.remove(costCenter);
                        continue;
                    }

                }
                // 存在成本中心为空但不为工单法的规则时，清空核算组织的成本中心
                if (!bizType.equals(BIZ_TYPE_RO)){
                    // An org-wide non-RO rule empties the pool, so only centers with their own RO
                    // rule stay in the result.
                    costCentersByOrg.clear();
                    continue;
                }
                // 成本中心为空且为工单法的就加入全部成本中心
                orgRoRule = true;
            }
        }
        // Example: centers {1,2,3} and rules (1,RO), (2,other), (empty,RO). This gives
        // roCostCenters {1} and pool {1,3}, so the result is {1,3}.
        if (orgRoRule) {
            roCostCenters.addAll(costCentersByOrg);
        }
        return roCostCenters;
    }

    private static Set<Long> getCostCentersByOrg(long orgId){
        QFilter orgQf = new QFilter("accountorg","=",orgId);
        QFilter statusQf = new QFilter("status","=" ,"C");
        QFilter enableQf = new QFilter("enable","=" ,true);

        DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter","id", new QFilter[]{orgQf,statusQf,enableQf});
        if (costCenters.isEmpty()){
            return Collections.emptySet();
        }
        // The caller removes and clears entries in this set. The immutable empty set is returned
        // only when there are no rows, and in that case the caller returns before changing
        // anything.
        return costCenters.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
    }
    /**
     * The biz type value that every allow check requires of a cost object rule.
     */
    private static final String BIZ_TYPE_RO = "RO";

    /**
     * The subelement type value for which component list calculation may be allowed; any other
     * non-empty type gets a rejection message.
     */
    private final static String SUB_ELEMENT_TYPE_MAT = "001";
}
