/*
 * Imports cost objects from the internal system as one step of an automatic execution scheme, but
 * only when built with the system-import operation key; any other key returns true and does
 * nothing. It logs a failure and returns false when the scheme has no org rows or the executor
 * lacks the specific permission on cad_costobject. Otherwise it calls the remote cost object
 * import once per cost center of each org. It then writes one success entry with the total count
 * and per-cost-center details.
 */
package kd.macc.aca.business.invocation.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.aca.business.invocation.AcaAutoExecShemeEntrance;
import kd.macc.aca.business.invocation.Executor;
import kd.macc.aca.common.enums.EntityOperEnum;
import kd.macc.aca.common.enums.SchemeExecuteResultEnum;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogSubDetail;

/**
 * 成本对象操作执行器
 */
public class CostObjectOperExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
	/**
	 * Checked against the system-import value and written into every log entry.
	 */
	private String operKey;
	
	public CostObjectOperExecutor(String operKey) {
		this.operKey = operKey;
	}

	/**
	 * 执行方案
	 * @param autoExecSchemeDTO 自动执行方案dto
	 */
	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		if (EntityOperEnum.OPER_SYSIMPORT.getValue().equals(this.operKey)){
			int sum = 0;
			List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
			if(CollectionUtils.isEmpty(orgCostAccountUserList)){
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL
						            .getValue(), "cad_costobject", operKey,FAIL);
				return false;
			}
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
					autoExecSchemeDTO.getAppnum(), "cad_costobject", "47156aff000000ac");
			if(!hasPerm){
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL
						.getValue(), "cad_costobject", operKey,NO_PERM);
				return false;
			}
			List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);
			// Index 0 of each Long[] row supplies the org ids whose cost centers are imported.
			List<Long> orgList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList,0);
			Map<Long, List<Object>> orgCostCenterMap = AcaAutoExecShemeEntrance.getOrgCostCenterMap(orgList);
			for (Map.Entry<Long, List<Object>> orgCostCenter :orgCostCenterMap.entrySet()) {
				//遍历成本中心
				if(CollectionUtils.isEmpty(orgCostCenter.getValue())){
					continue;
				}
				for(Object costCenterid : orgCostCenter.getValue()){
					// Each cost center has its own try block, so a failure logs an entry naming
					// the org and the loop goes on.
					try {
						Map<String, String> resultInfo = doInvokeBizService(orgCostCenter,costCenterid, autoExecSchemeDTO);
						// A missing successQty makes parseInt throw, which the catch logs as a
						// failed import. Example: centers returning 3 and 0 give sum 3 and one
						// sub-detail.
						if(resultInfo != null && Integer.parseInt(resultInfo.get("successQty")) > 0){
							sum +=Integer.parseInt(resultInfo.get("successQty"));
							schemeLogSubDetail.add(new SchemeLogSubDetail(orgCostCenter.getKey()
									,Long.valueOf(costCenterid == null ? "0" : costCenterid.toString())
									,0l,Integer.parseInt(resultInfo.get("successQty"))));
						}
					}catch (Exception e){
						String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "CostObjectOperExecutor_0", "macc-aca-business", new Object[0]),AcaAutoExecShemeEntrance.getNameById("bos_org",orgCostCenter.getKey()));
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, null , "cad_costobject", operKey, detail);
						logger.error(e);
					}
				}
			}
			// Written even when some cost centers failed, so SUCCESS carries only the count that
			// did import.
			AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue()
					,"cad_costobject", operKey,String.format(SUCCESSIMPORTER, sum),schemeLogSubDetail);
		}
		return true;
	}
	
	private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Object>> orgCostCenter, Object costCenterid, AutoExecSchemeDTO autoExecSchemeDTO) {
		// Arguments are positional: org id third, a one-element cost center list fourth, app
		// number sixth, the rest null.
		@SuppressWarnings("unchecked")
		Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc","cad",
				"costObjectService", "importCostObject", new Object[] {null,null,
						orgCostCenter.getKey(),Collections.singletonList(Long.parseLong(costCenterid.toString())),
						null,autoExecSchemeDTO.getAppnum(),null});
		return resultInfo;
	}
}
