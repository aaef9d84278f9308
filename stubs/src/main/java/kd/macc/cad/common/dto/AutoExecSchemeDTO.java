/*
 * A small stand-in for kd.macc.cad.common.dto.AutoExecSchemeDTO of the cost-accounting base app (cad),
 * written from its callers: the scheme that the auto-execution entrance of aca runs and the log it fills.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AutoExecSchemeDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appnum;
	private Long executor;
	/** Long[]{核算组织, 成本账簿, 用户} */
	private final List<Long[]> orgCostAccountUserList = new ArrayList<>();
	/** 方案步骤，按顺序：String[]{实体编码, 操作编码} */
	private final List<String[]> steps = new ArrayList<>();
	private final List<SchemeLogDetail> logDetails = new ArrayList<>();

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public Long getExecutor() {
		return executor;
	}

	public void setExecutor(Long executor) {
		this.executor = executor;
	}

	public List<Long[]> getOrgCostAccountUserList() {
		return orgCostAccountUserList;
	}

	public void addOrgCostAccountUser(Long org, Long costAccount, Long user) {
		orgCostAccountUserList.add(new Long[] {org, costAccount, user});
	}

	public List<String[]> getSteps() {
		return steps;
	}

	public void addStep(String entity, String operKey) {
		steps.add(new String[] {entity, operKey});
	}

	public List<SchemeLogDetail> getLogDetails() {
		return logDetails;
	}

	public void addLogDetail(SchemeLogDetail logDetail) {
		logDetails.add(logDetail);
	}
}
