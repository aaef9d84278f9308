/*
 * Runs the scheduled overwrite import of material usage for a configurable entity, one cost center
 * at a time. Only the OPER_SYSIMPORT operation does any work. execute checks for scheme rows and
 * the executor's permission, then asks AcaAutoExecShemeEntrance for each organization's cost
 * centers whose matcollectway is INNERSYSIMPORT. It calls the cad matUseService importMatUse
 * service once per cost center. Imported quantities are summed and recorded per organization and
 * cost center, and the run ends with one success entry carrying the total and these sub-details.
 */
package kd.macc.aca.business.invocation.executor;

import java.util.ArrayList;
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

public class MatUseCollectOperExecutor implements Executor{

	private static final Log logger = LogFactory.getLog(CostObjectOperExecutor.class);

	private String operKey;
	/**
	 * Entity number used for the permission check, the service call and every log entry, so the
	 * same class can serve several entities.
	 */
	private String entityName;
	
	public MatUseCollectOperExecutor(String entityName,String operKey) {
		this.entityName = entityName;
		this.operKey = operKey;
	}

	@Override
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// For any other operation the method does nothing, writes no log entry and returns true.
		if(EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey)) {
			int sum = 0;
			// Gets one sub-detail for each cost center that imported at least one row.
			List<SchemeLogSubDetail> schemeLogSubDetail = new ArrayList<>(10);
			List<Long[]> orgCostAccountUserList = autoExecSchemeDTO.getOrgCostAccountUserList();
			if(CollectionUtils.isEmpty(orgCostAccountUserList)) {
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(),entityName, operKey,FAIL);
				return false;
			}
			// Checked once for the whole run before any organization is touched; a denial returns
			// false with a failure entry.
			boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(autoExecSchemeDTO.getExecutor(),
					autoExecSchemeDTO.getAppnum(),entityName,"47156aff000000ac");
			if(!hasPerm){
				AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entityName, operKey,NO_PERM);
				return false;
			}

			List<Long> orgList = AcaAutoExecShemeEntrance.getTargetList(orgCostAccountUserList,0);
			//根据核算路径{"matcollectway","INNERSYSIMPORT"}构建核算组织对应的成本中心
			Map<Long, List<Object>> orgAndSysImportCostCenterMap = AcaAutoExecShemeEntrance.getOrgAndSysImportCostCostCenterMap(orgList, 
					autoExecSchemeDTO.getAppnum(), "matcollectway", "INNERSYSIMPORT");
			
			for (Map.Entry<Long, List<Object>> orgAndCc : orgAndSysImportCostCenterMap.entrySet()) {
				if(CollectionUtils.isEmpty(orgAndCc.getValue())) {
					continue;
				}
				// Each cost center is imported on its own with a one-element list, so an exception
				// for one is caught and logged without stopping the next.
				for(Object costCenter:orgAndCc.getValue()) {
					logger.info("自动执行-材料耗用归集覆盖引入-成本中心："+costCenter);
					try {
						List<Long> costCenters = new ArrayList<>(1);
						// The cast requires the map values to be Long ids; any other type throws
						// ClassCastException, which the catch below turns into a failure detail.
						costCenters.add((Long)costCenter);
						Map<String, String> resultInfo = doInvokeBizService(orgAndCc,costCenters,autoExecSchemeDTO);
						// successQty is parsed as a long for the test but as an int for the sum.
						// For example, results of 3 and 5 give sum 8 and two sub-details. A null
						// result or a zero count adds nothing.
						if (resultInfo != null && Long.parseLong(resultInfo.get("successQty")) > 0) {
							sum += Integer.parseInt(resultInfo.get("successQty"));
							// A null cost center would be recorded as 0, and the third id is
							// always 0.
							schemeLogSubDetail.add(new SchemeLogSubDetail(orgAndCc.getKey(),Long.valueOf(costCenter ==null?"0":costCenter.toString()) ,0L,
									Integer.parseInt(resultInfo.get("successQty"))));
						}
					}catch (Exception e) {
						String detail = String.format(ResManager.loadKDString("核算组织“%s”从内部系统导入失败。", "MatUseCollectOperExecutor_0", "macc-aca-business", new Object[0]),AcaAutoExecShemeEntrance.getNameById("bos_org",orgAndCc.getKey()));
						AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, null , entityName, operKey, detail);
						logger.error("自动执行-资源耗用量归集覆盖引入(入口)："+e);
					}

				}
			}
			// Written once after all cost centers, with SUCCESSIMPORTER formatted with the total
			// sum.
			AcaAutoExecShemeEntrance.buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.SUCCESS.getValue(),entityName, operKey,String.format(SUCCESSIMPORTER,sum),schemeLogSubDetail);
		}
		return true;
	}

	/**
	 * Returns the service's result map cast unchecked to String values. The arguments are
	 * positional: organization id third, the cost center list fourth, the app number sixth and the
	 * entity name seventh, with every other slot null.
	 */
	private Map<String, String> doInvokeBizService(Map.Entry<Long, List<Object>> orgAndCc, List<Long> costCenters,
			AutoExecSchemeDTO autoExecSchemeDTO) {
		@SuppressWarnings("unchecked")
		Map<String, String> resultInfo = (Map<String, String>) DispatchServiceHelper.invokeBizService("macc", "cad",
				"matUseService", "importMatUse",
				new Object[] { null, null, orgAndCc.getKey(), 
						costCenters, null,autoExecSchemeDTO.getAppnum(), entityName, null});
		return resultInfo;
	}

	
}
