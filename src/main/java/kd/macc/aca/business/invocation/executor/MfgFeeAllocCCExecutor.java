/*
 * Runs the scheduled allocation of aca_mfgfeealloccc rows for each organization and cost account
 * of an auto-execution scheme. For the OPER_ALLOC operation, execute checks the scheme rows and
 * the executor's permission once, then builds the organization-to-cost-account map. For each pair
 * it selects eligible row ids with getToAllocIds and runs the donothing operation on them through
 * OperationServiceHelper. Each pair gets its own log detail, either the count of successful ids or
 * a failure message, and the run closes with a success entry.
 */
package kd.macc.aca.business.invocation.executor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.business.invocation.AcaAutoExecShemeEntrance;
import kd.macc.aca.business.invocation.Executor;
import kd.macc.aca.common.enums.EntityOperEnum;
import kd.macc.aca.common.enums.SchemeExecuteResultEnum;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public class MfgFeeAllocCCExecutor implements Executor{

	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	private String operKey;

	public MfgFeeAllocCCExecutor(String operKey) {
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// Only OPER_ALLOC does work; for any other operation control drops through to the success
		// entry below.
		if(EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
			List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
			if(CollectionUtils.isEmpty(orgCostAccountUserList)) {
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),"aca_mfgfeealloccc", operKey,FAIL);
				return false;
			}
			
			// Checked once for the whole run; a denial returns false before any organization is
			// processed.
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
					autoExecSchemeDTO.getAppnum(),"aca_mfgfeealloccc","80513208000000ac");
			if(!hasPerm){
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), "aca_mfgfeealloccc", operKey,NO_PERM);
				return false;
			}
			
			List<Long> orgList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList,0);
			List<Long> costAccountList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList, 1);
			Map<Long, List<Long>> orgCostAccountMap = AcaAutoExecShemeEntrance.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
			
			for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
				List<Long> costAccounts = orgCostAccount.getValue();
				if(CollectionUtils.isEmpty(costAccounts)) {
					continue;
				}

				// Each cost account is processed and logged separately, so one failing pair does
				// not stop the others.
				for (Long costAccount:costAccounts){
					// The names are looked up before the try so the catch can use them in its
					// detail; an exception from these lookups is not caught by that try.
					String orgName = AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostAccount.getKey());
					String costAccountName = AcaAutoExecShemeEntrance.getNameById("cal_bd_costaccount",costAccount);
					try {
						List<Object> ids = getToAllocIds(orgCostAccount.getKey(),costAccount);
						// The id list becomes an Object array of primary keys; with no eligible
						// rows the array is empty.
						OperationResult  operationResult=  OperationServiceHelper.executeOperate("donothing", "aca_mfgfeealloccc",ids.toArray(), OperateOption.create());
						// The count is the number of primary keys the operation reports as
						// successful, so 12 selected ids with 10 passing gives a detail of 10.
						// Zero successes, including an empty selection, logs the failure text
						// instead.
						if(operationResult.getSuccessPkIds().size() >0){
							String detail = String.format(ResManager.loadKDString("核算组织“%1$s”、成本账簿“%2$s”成功分配%3$s条数据。",
									"MfgFeeAllocCCExecutor_2", "macc-aca-business", new Object[0]),
									orgName,costAccountName,operationResult.getSuccessPkIds().size());
							AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_mfgfeealloccc", operKey,detail);
						}else {
							String detail = String.format(ResManager.loadKDString("核算组织“%1$s”、成本账簿“%2$s”自动分配失败。",
									"MfgFeeAllocCCExecutor_3", "macc-aca-business", new Object[0]),
									orgName,costAccountName);
							AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_mfgfeealloccc", operKey,detail);
						}
                    } catch (Exception e) {
						String detail = String.format(ResManager.loadKDString("核算组织“%1$s”、成本账簿“%2$s”自动分配失败。",
								"MfgFeeAllocCCExecutor_3", "macc-aca-business", new Object[0]),
								orgName,costAccountName);
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_mfgfeealloccc", operKey,detail);
						logger.error(e);
					}
				}
			}
		}
		// Written after all pairs, whatever their individual outcomes.
		AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),"aca_mfgfeealloccc", operKey,SUCCESS);
		return true;
	}

	private List<Object> getToAllocIds(Long orgId,Long costAccount){
		// Matches rows of one organization and one cost account, combined with AND. A row must not
		// be confirmed, its use type must not be the direct one, and its allocation type must not
		// be manual.
		QFilter orgFilter = new QFilter("org","=",orgId);
		orgFilter.and(new QFilter("costaccount","=",costAccount));
		orgFilter.and(new QFilter("allocstatus","!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
		orgFilter.and(new QFilter("usetype","!=", ScaAllocEnum.USETYPE_DRIECT.getValue()));
		orgFilter.and(new QFilter("alloctype","!=", ScaAllocEnum.ALLOCTYPE_MANUAL.getValue()));
		// Ids stay as raw objects in a list because executeOperate receives them as an Object
		// array.
		return QueryServiceHelper.query("aca_mfgfeealloccc","id",new QFilter[]{orgFilter}).stream().map(e->e.get("id")).collect(Collectors.toList());
	}

}
