/*
 * Collects the ids of aca_matalloc records that are still open for public allocation in one cost
 * account and period. A record qualifies when it has the public use type, any allocation status
 * other than confirmed, and a non-zero cost driver. Each call returns a new list, which is empty
 * when either argument is empty.
 */
package kd.macc.aca.business.matalloc;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatAllocBiz {

    public static List<Long> getCommonAllocBills(Long costAccountId, Long periodId) {
        List<Long> commonAllocBills = new ArrayList<>();
        // Returning here skips the query when a key is missing, so the caller still gets an empty
        // list it can add to.
        if (CadEmptyUtils.isEmpty(costAccountId) || CadEmptyUtils.isEmpty(periodId)){
            return commonAllocBills;
        }
        // 成本账户
        QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
        // 期间
        QFilter periodQf = new QFilter("period", "=", periodId);
        // 公用分摊
        QFilter allocTypeQf = new QFilter("usetype", "=", ScaAllocEnum.USETYPE_PUBLIC.getValue());
        // 分摊状态:未确认
        QFilter allocStatusQf = new QFilter("allocstatus", "!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        // 成本动因:已设置
        QFilter costDriverQf = new QFilter("costdriver", "!=", 0L);
        // Each record must pass all five filters. The costdriver != 0 filter drops records that
        // have no cost driver reference.
        DynamicObjectCollection matAllocates = QueryServiceHelper.query("aca_matalloc", "id", new QFilter[]{costAccountQf, periodQf, allocTypeQf, allocStatusQf, costDriverQf});
        for (DynamicObject matAllocate : matAllocates) {
            commonAllocBills.add(matAllocate.getLong("id"));
        }
        return commonAllocBills;
    }

}
