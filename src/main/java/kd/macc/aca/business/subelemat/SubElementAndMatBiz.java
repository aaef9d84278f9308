/*
 * Finds which material group standards an organization already uses. It scans aca_subelementandmat
 * records that belong to the org, have status C, are enabled and have a group standard. Each
 * standard id is returned once, in the order the query returns it.
 */
package kd.macc.aca.business.subelemat;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料和子要素对应工具类
 */
public class SubElementAndMatBiz {
    /**
     * 获取当前组织的已设置的 物料分组标准
     * @param orgId 组织
     * @return 物料分组标准id列表
     */
    public List<Long> getUsedMatGroupStandard(Long orgId){
        List<Long> resultList = new ArrayList<>();
        // An empty org id gives an empty list without running the query.
        if (CadEmptyUtils.isEmpty(orgId)){
            return resultList;
        }
        QFilter orgQf = new QFilter("org", "=", orgId);
        QFilter statusQf = new QFilter("status", "=", "C");
        QFilter enableQf = new QFilter("enable", "=", Boolean.TRUE);
        QFilter groupStandardQf = new QFilter("groupstandard", "is not null", null);
        DynamicObjectCollection subEleMats = QueryServiceHelper.query("aca_subelementandmat","groupstandard", new QFilter[]{orgQf, statusQf,enableQf,groupStandardQf});
        if (subEleMats != null){
            for (DynamicObject subEleMat:subEleMats){
                // The contains check keeps only the first occurrence, so a standard shared by
                // several records appears once. It is a linear scan for each row.
                if (!resultList.contains(subEleMat.getLong("groupstandard"))){
                    resultList.add(subEleMat.getLong("groupstandard"));
                }
            }
        }
        return resultList;
    }
}
