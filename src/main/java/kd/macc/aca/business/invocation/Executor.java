/*
 * Contract for one scheme step: execute receives the shared scheme, records its own outcome in the
 * log details and returns whether it succeeded. The constants are the common log messages;
 * SUCCESSIMPORTER takes the imported count as its %s argument.
 */
package kd.macc.aca.business.invocation;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.dto.AutoExecSchemeDTO;

/**
 * 自动执行方案的步骤执行器
 */
public interface Executor {
	String FAIL = ResManager.loadKDString("执行失败：未指定核算组织和成本账簿。", "Executor_0", "macc-aca-business");
	String NO_PERM = ResManager.loadKDString("执行失败：执行人没有该操作的权限。", "Executor_1", "macc-aca-business");
	String SUCCESS = ResManager.loadKDString("执行成功。", "Executor_2", "macc-aca-business");
	String SUCCESSIMPORTER = ResManager.loadKDString("执行成功，引入%s条数据。", "Executor_3", "macc-aca-business");

	/**
	 * 执行方案的一个步骤，结果记入方案的日志明细
	 * @param autoExecSchemeDTO 自动执行方案dto
	 * @return 是否执行成功
	 */
	boolean execute(AutoExecSchemeDTO autoExecSchemeDTO);
}
