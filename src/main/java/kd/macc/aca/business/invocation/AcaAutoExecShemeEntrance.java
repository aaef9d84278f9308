/*
 * Runs an auto-execution scheme step by step and offers shared lookups for the step executors.
 * execute fills in a missing executor user and app number. Then, for each step in order, it maps
 * the entity and operation to an executor and passes it the same scheme object, so executors read
 * its orgs and accounts and append their own log details. Unsupported pairs and thrown exceptions
 * are logged here as failed details, and the run goes on with the next step. The static helpers
 * build log details and map orgs to cost centers, to parameter-selected cost centers and to cost
 * accounts.
 */
package kd.macc.aca.business.invocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.business.invocation.executor.CostObjectOperExecutor;
import kd.macc.aca.business.invocation.executor.FactnedOutputOperExecutor;
import kd.macc.aca.business.invocation.executor.MatAllocOperExecutor;
import kd.macc.aca.business.invocation.executor.MatUseCollectOperExecutor;
import kd.macc.aca.business.invocation.executor.MfgFeeAllocCCExecutor;
import kd.macc.aca.common.enums.EntityOperEnum;
import kd.macc.aca.common.enums.SchemeExecuteResultEnum;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;
import kd.macc.cad.common.dto.SchemeLogDetail;
import kd.macc.cad.common.dto.SchemeLogSubDetail;

/**
 * 实际成本自动执行方案入口：平台调度按方案的步骤顺序调用各执行器
 */
public class AcaAutoExecShemeEntrance {
	private static final Log logger = LogFactory.getLog(AcaAutoExecShemeEntrance.class);
	private static final String APPNUM = "aca";

	/**
	 * 执行自动执行方案：按顺序执行每个步骤，结果记入方案的日志明细
	 * @param autoExecSchemeDTO 自动执行方案dto
	 * @return 所有步骤都执行成功时为 true
	 */
	public boolean execute(AutoExecSchemeDTO autoExecSchemeDTO) {
		// A missing executor falls back to the current user, and an empty app number falls back to
		// aca, before any step reads them.
		if (autoExecSchemeDTO.getExecutor() == null) {
			autoExecSchemeDTO.setExecutor(RequestContext.get().getCurrUserId());
		}
		if (StringUtils.isEmpty(autoExecSchemeDTO.getAppnum())) {
			autoExecSchemeDTO.setAppnum(APPNUM);
		}
		boolean allSuccess = true;
		// Steps run in the order they were added, and a failed step does not stop later ones.
		for (String[] step : autoExecSchemeDTO.getSteps()) {
			String entity = step[0];
			String operKey = step[1];
			Executor executor = createExecutor(entity, operKey);
			if (executor == null) {
				String detail = String.format(ResManager.loadKDString("自动执行方案不支持实体“%1$s”的操作“%2$s”。",
						"AcaAutoExecShemeEntrance_0", "macc-aca-business"), entity, operKey);
				buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entity, operKey, detail);
				allSuccess = false;
				continue;
			}
			logger.info("自动执行方案-执行步骤：" + entity + "/" + operKey);
			try {
				// When an executor returns false, the result drops to false but no log detail is
				// written here; only an exception produces one at this level.
				allSuccess &= executor.execute(autoExecSchemeDTO);
			} catch (Exception e) {
				logger.error("自动执行方案-步骤执行失败：" + entity + "/" + operKey, e);
				buildSchemeLogDetail(autoExecSchemeDTO, SchemeExecuteResultEnum.FAIL.getValue(), entity, operKey,
						String.valueOf(e.getMessage()));
				allSuccess = false;
			}
		}
		return allSuccess;
	}

	/**
	 * 为实体与操作创建执行器，不支持时为 null
	 */
	private static Executor createExecutor(String entity, String operKey) {
		if (entity == null || operKey == null) {
			return null;
		}
		boolean sysImport = EntityOperEnum.OPER_SYSIMPORT.getValue().equals(operKey);
		boolean alloc = EntityOperEnum.OPER_ALLOC.getValue().equals(operKey);
		switch (entity) {
			case "cad_costobject":
				return sysImport ? new CostObjectOperExecutor(operKey) : null;
			case "cad_factnedoutputbill":
				return sysImport ? new FactnedOutputOperExecutor(operKey) : null;
			case "aca_matusecollect":
				// Only the material use collection executor also receives the entity name.
				return sysImport ? new MatUseCollectOperExecutor(entity, operKey) : null;
			case "aca_matalloc":
				return alloc || EntityOperEnum.OPER_IMPORT.getValue().equals(operKey)
						? new MatAllocOperExecutor(operKey) : null;
			case "aca_mfgfeealloccc":
				return alloc ? new MfgFeeAllocCCExecutor(operKey) : null;
			default:
				return null;
		}
	}

	/**
	 * Shorthand for a detail without sub-details.
	 */
	public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String result, String entity,
			String operKey, String detail) {
		buildSchemeLogDetail(autoExecSchemeDTO, result, entity, operKey, detail, null);
	}

	public static void buildSchemeLogDetail(AutoExecSchemeDTO autoExecSchemeDTO, String result, String entity,
			String operKey, String detail, List<SchemeLogSubDetail> subDetails) {
		// The detail is both added to the scheme, where callers read it back, and written to the
		// log.
		autoExecSchemeDTO.addLogDetail(new SchemeLogDetail(result, entity, operKey, detail, subDetails));
		logger.info("自动执行方案-" + entity + "/" + operKey + "：" + detail);
	}

	/**
	 * 取每行第 index 列的值，去重并保持顺序
	 */
	public static List<Long> getTargetList(List<Long[]> list, int index) {
		Set<Long> targets = new LinkedHashSet<>();
		if (list != null) {
			for (Long[] row : list) {
				if (row != null && row.length > index && row[index] != null) {
					targets.add(row[index]);
				}
			}
		}
		return new ArrayList<>(targets);
	}

	/**
	 * 核算组织 -> 已审核、可用的成本中心id
	 */
	public static Map<Long, List<Object>> getOrgCostCenterMap(List<Long> orgs) {
		Map<Long, List<Object>> orgCostCenterMap = new LinkedHashMap<>();
		if (CollectionUtils.isEmpty(orgs)) {
			return orgCostCenterMap;
		}
		for (Long org : orgs) {
			orgCostCenterMap.put(org, new ArrayList<>());
		}
		QFilter filter = new QFilter("accountorg", QCP.in, orgs);
		filter.and("enable", QCP.equals, Boolean.TRUE);
		filter.and("status", QCP.equals, "C");
		for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,accountorg", filter.toArray(), "id")) {
			List<Object> costCenters = orgCostCenterMap.get(costCenter.getLong("accountorg"));
			if (costCenters != null) {
				costCenters.add(costCenter.getLong("id"));
			}
		}
		return orgCostCenterMap;
	}

	/**
	 * 核算组织 -> 参数 field = value 的成本中心：取成本中心自己的 cad_sysparam 参数，没有时取核算组织的参数（成本中心为空）
	 */
	public static Map<Long, List<Object>> getOrgAndSysImportCostCostCenterMap(List<Long> orgs, String appnum,
			String field, String value) {
		Map<Long, List<Object>> orgCostCenterMap = getOrgCostCenterMap(orgs);
		if (orgCostCenterMap.isEmpty()) {
			return orgCostCenterMap;
		}
		QFilter filter = new QFilter("org", QCP.in, orgs);
		filter.and("appnum", QCP.equals, appnum);
		// org_costcenter -> 参数值
		Map<String, String> paramMap = new HashMap<>();
		for (DynamicObject param : QueryServiceHelper.query("cad_sysparam", "org,costcenter," + field + " as paramvalue",
				filter.toArray())) {
			// Rows are keyed org_costcenter, and the fallback looks up org_0, the row whose cost
			// center reads as 0.
			paramMap.put(param.getLong("org") + "_" + param.getLong("costcenter"), param.getString("paramvalue"));
		}
		Map<Long, List<Object>> result = new LinkedHashMap<>();
		for (Map.Entry<Long, List<Object>> entry : orgCostCenterMap.entrySet()) {
			List<Object> costCenters = new ArrayList<>();
			for (Object costCenter : entry.getValue()) {
				String key = entry.getKey() + "_" + costCenter;
				// containsKey is used so a cost center row with a null value stays its own setting
				// instead of falling back to the org.
				String paramValue = paramMap.containsKey(key) ? paramMap.get(key) : paramMap.get(entry.getKey() + "_0");
				if (value != null && value.equals(paramValue)) {
					costCenters.add(costCenter);
				}
			}
			result.put(entry.getKey(), costCenters);
		}
		return result;
	}

	/**
	 * 基础资料的名称，没有时为空串
	 */
	public static String getNameById(String entity, Long id) {
		if (id == null) {
			return "";
		}
		DynamicObject obj = QueryServiceHelper.queryOne(entity, "name", new QFilter[] {new QFilter("id", QCP.equals, id)});
		return obj == null ? "" : obj.getString("name");
	}

	/**
	 * 核算组织 -> 给定成本账簿中属于该核算组织的成本账簿
	 */
	public static Map<Long, List<Long>> getOrgCostAccountMap(List<Long> orgs, List<Long> costAccounts, String appnum) {
		Map<Long, List<Long>> orgCostAccountMap = new LinkedHashMap<>();
		if (CollectionUtils.isEmpty(orgs)) {
			return orgCostAccountMap;
		}
		for (Long org : orgs) {
			orgCostAccountMap.put(org, new ArrayList<>());
		}
		if (CollectionUtils.isEmpty(costAccounts)) {
			return orgCostAccountMap;
		}
		QFilter filter = new QFilter("calorg", QCP.in, orgs);
		filter.and("id", QCP.in, costAccounts);
		for (DynamicObject costAccount : QueryServiceHelper.query("cal_bd_costaccount", "id,calorg", filter.toArray(), "id")) {
			List<Long> accounts = orgCostAccountMap.get(costAccount.getLong("calorg"));
			if (accounts != null) {
				accounts.add(costAccount.getLong("id"));
			}
		}
		return orgCostAccountMap;
	}
}
