/*
 * Imports completed-output bills from the internal system as one step of an automatic execution
 * scheme, acting only when built with the system-import operation key; any other key returns true
 * untouched. It logs a failure and returns false when the scheme has no org rows or the executor
 * lacks the specific permission on cad_factnedoutputbill. Cost centers are resolved per org,
 * passing the app number and the fixed arguments completetype and OBJECTRULE. Each center then
 * gets one remote importCompletion call. A final success entry records the summed count and
 * per-cost-center details.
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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工产量操作执行器
 */
public class FactnedOutputOperExecutor implements Executor {
	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);
	/**
	 * Checked against the system-import value and written into every log entry.
	 */
	private String operKey;

	public FactnedOutputOperExecutor(String operKey) {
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
						.getValue(), "cad_factnedoutputbill", operKey,FAIL);
				return false;
			}
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
					autoExecSchemeDTO.getAppnum(), "cad_factnedoutputbill", "47156aff000000ac");
			if(!hasPerm){
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL
						.getValue(), "cad_factnedoutputbill", operKey,NO_PERM);
				return false;
			}
			List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<SchemeLogSubDetail>(10);
			// Index 0 of each Long[] row gives the org ids used to look up cost centers.
			List<Long> orgList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList,0);
			Map<Long, List<Object>> orgAndSysImportCostCostCenterMap = AcaAutoExecShemeEntrance.getOrgAndSysImportCostCostCenterMap(orgList,autoExecSchemeDTO.getAppnum(),"completetype","OBJECTRULE");
			for (Map.Entry<Long, List<Object>> entry:orgAndSysImportCostCostCenterMap.entrySet()) {
				//遍历成本中心
				if(CollectionUtils.isEmpty(entry.getValue())){
					continue;
				}
				for(Object costcenter : entry.getValue()){
					logger.info("自动执行-完工入库数量归集覆盖引入-成本中心：" + costcenter);
					// Isolates each cost center, so a failed call logs an error entry naming the
					// org and the remaining centers still run.
					try {
						Map<String, String> stringMap = doInvokeBizService(entry, costcenter, autoExecSchemeDTO);
						String successQty = stringMap.get("successQty");
						// An empty or missing successQty is skipped rather than parsed; a null
						// result map still throws here and is caught as a failed import. Example:
						// counts 5 and 2 give sum 7 and two sub-details.
						if(!CadEmptyUtils.isEmpty(successQty) && Integer.parseInt(successQty) > 0){
							sum +=Integer.parseInt(successQty);
							schemeLogSubDetail.add(new SchemeLogSubDetail(entry.getKey()
									,Long.parseLong(costcenter.toString())
									,0l,Integer.parseInt(successQty)));
						}
					}catch (Exception e){
						String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "FactnedOutputOperExecutor_0", "macc-aca-business", new Object[0]),AcaAutoExecShemeEntrance.getNameById("bos_org",entry.getKey()));
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, null , "cad_factnedoutputbill", operKey, detail);
						logger.error(e);
					}
				}
			}
			// Written after the loop even if some centers failed, so SUCCESS reports only what did
			// import.
			AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue()
					,"cad_factnedoutputbill", operKey,String.format(SUCCESSIMPORTER, sum),schemeLogSubDetail);
		}
		return true;
	}

	private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Object>> entry, Object costcenter, AutoExecSchemeDTO autoExecSchemeDTO) {
		// Unchecked cast of the remote result; arguments are positional, with org id third, a
		// one-element cost center list fourth, app number sixth and the rest null.
		Map<String, String> stringMap = (Map<String, String>)DispatchServiceHelper.invokeBizService("macc","cad",
				"factnedOutPutService", "importCompletion", new Object[]{null, null, entry.getKey(),
						Collections.singletonList(Long.parseLong(costcenter.toString())), null
						, autoExecSchemeDTO.getAppnum(),null});
		return stringMap;
	}
}
