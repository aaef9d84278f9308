/*
 * Runs the scheduled import or allocation step for the aca_matalloc entity across the
 * organizations and cost accounts of an auto-execution scheme. execute splits the scheme's Long[]
 * rows into an organization list and a cost account list, and regroups them per organization
 * through AcaAutoExecShemeEntrance. For each organization it checks the executor's specific
 * permission, then calls AcaMatAllocHelper to import or allocate. Each outcome is appended to the
 * scheme log through buildSchemeLogDetail. An exception for one organization is logged and the
 * loop moves on, while a missing permission ends the whole run with a failure entry.
 */
package kd.macc.aca.business.invocation.executor;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.business.invocation.AcaAutoExecShemeEntrance;
import kd.macc.aca.business.invocation.Executor;
import kd.macc.aca.common.enums.EntityOperEnum;
import kd.macc.aca.common.enums.SchemeExecuteResultEnum;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;

public class MatAllocOperExecutor implements Executor{

	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	/**
	 * Selects the branch taken in execute; a value that matches neither the import nor the alloc
	 * operation skips every organization and still ends with the success entry.
	 */
	private String operKey;
	
	public MatAllocOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
		// With no organization/cost-account rows there is nothing to process, so the run is
		// recorded as failed before any permission check or query.
		if(CollectionUtils.isEmpty(orgCostAccountUserList)) {
			AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),"aca_matalloc", operKey,FAIL);
			return false;
		}
		
		// The index picks which element of each Long[] row is collected, 0 for the first and 1 for
		// the second. getOrgCostAccountMap then returns cost account lists keyed by organization
		// id for the scheme's app.
		List<Long> orgList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList,0);
		List<Long> costAccountList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList, 1);
		Map<Long, List<Long>> orgCostAccountMap = AcaAutoExecShemeEntrance.getOrgCostAccountMap(orgList, costAccountList, autoExecSchemeDTO.getAppnum());
		
		for (Map.Entry<Long, List<Long>> orgCostAccount : orgCostAccountMap.entrySet()) {
			List<Long> costAccounts = orgCostAccount.getValue();
			// An organization with no cost accounts is skipped without any log entry.
			if(CollectionUtils.isEmpty(costAccounts)) {
				continue;
			}
			
			if(EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)) {
				//导入零星物料分配表数据
				try {
					//校验当前操作人有没有相应的主实体操作权限，如果没有权限，不允许执行
					boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
							autoExecSchemeDTO.getAppnum(),"aca_matalloc","47156aff000000ac");
					// Permission is checked per organization inside the loop. A denial returns
					// false at once: organizations already handled keep their log entries, later
					// ones are not attempted, and the final success entry is not written.
					if(hasPerm){
						// All of this organization's cost accounts are imported in a single call.
						// The detail names the organization by its bos_org name.
						AcaMatAllocHelper.importAllocData(costAccounts);
						String detail = String.format(ResManager.loadKDString("核算组织“%s”导入数据成功。",
								"MatAllocOperExecutor_0", "macc-aca-business", new Object[0]),
								AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostAccount.getKey()));
						// Passing null as the result value adds a detail line without setting the
						// run's overall status.
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_matalloc", operKey,detail);

					}else{
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),"aca_matalloc", operKey,NO_PERM);
						return false;
					}
				} catch (Exception e) {
					String detail = String.format(ResManager.loadKDString("核算组织“%s”导入数据失败。",
							"MatAllocOperExecutor_1", "macc-aca-business", new Object[0]),
							AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostAccount.getKey()));
					AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_matalloc", operKey,detail);
					logger.error(e);
				}
			}else if (EntityOperEnum.OPER_ALLOC.getValue().equals(operKey)) {
				//分配零星物料分配表数据
				try {
					boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
							autoExecSchemeDTO.getAppnum(),"aca_matalloc","80513208000000ac");
					if(hasPerm){
						// Only rows accepted by getToAllocIds are allocated; an empty set is still
						// passed to doAlloc.
						Set<Long> ids = getToAllocIds(orgCostAccount.getKey(),costAccounts);
						AllocResult allocResult = AcaMatAllocHelper.doAlloc(ids);
                        // Only the first entry the reason map's iterator returns is logged, so
                        // with several reasons the others are not reported. With no reasons, no
                        // detail is written for this organization.
                        if(allocResult.getReasonMap().size()>0){
							String result =allocResult.getReasonMap().entrySet().iterator().next().getValue();
                            String detail = String.format(ResManager.loadKDString("核算组织【%1$s】分配详情：%2$s",
									"MatAllocOperExecutor_4", "macc-aca-business", new Object[0]),
									AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostAccount.getKey()),result);
							AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_matalloc", operKey,detail);
                        }
					}else{
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),"aca_matalloc", operKey,NO_PERM);
						return false;
					}
				} catch (Exception e) {
					String detail = String.format(ResManager.loadKDString("核算组织“%s”分配失败。",
							"MatAllocOperExecutor_3", "macc-aca-business", new Object[0]),
							AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostAccount.getKey()));
					AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO,null,"aca_matalloc", operKey,detail);
					logger.error(e);
				}
			}
		}
		// Reached after every organization, including those whose work failed inside a catch
		// block, so the run is marked successful unless it returned early.
		AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),"aca_matalloc", operKey,SUCCESS);
		return true;
	}
	/**
	 * 可以进行分配的数据
	 */
	private Set<Long> getToAllocIds(Long orgId,List<Long> costAccounts){
		// Selects aca_matalloc rows of this organization in any of the given cost accounts,
		// combined with AND. A row must not be confirmed, must have no cost object (id <= 0), must
		// use automatic allocation and must carry a cost driver (id > 0).
		QFilter orgFilter = new QFilter("org","=",orgId);
		orgFilter.and("costaccount","in",costAccounts);
		orgFilter.and(new QFilter("allocstatus","!=", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()));
		orgFilter.and(new QFilter("costobject", "<=", 0L));
		orgFilter.and(new QFilter("alloctype", "=", ScaAllocEnum.ALLOCTYP_AUTO.getValue()));
		orgFilter.and(new QFilter("costdriver",">",0L));
		// Collecting into a set drops duplicate ids.
		return QueryServiceHelper.query("aca_matalloc","id",new QFilter[]{orgFilter}).stream().map(e->e.getLong("id")).collect(Collectors.toSet());
	}

}
