/*
 * Carries one close-account request: the calculation org, production org and cost account ids and
 * the period to close, plus display names for the orgs and the account. Every field is a nullable
 * value set through plain setters, and the class does no checking, so callers fill the ids before
 * passing a list of these params to the close logic.
 */
package kd.macc.aca.common.closeaccount;

/**
 * 关账参数：核算组织、生产组织、成本账簿、关账期间
 */
public class AcaCloseAccountParam {

	private Long calOrg;
	private Long manuOrg;
	private Long costAccount;
	private Long closePeriod;
	private String calOrgName;
	private String manuOrgName;
	private String costAccountName;

	public Long getCalOrg() {
		return calOrg;
	}

	public void setCalOrg(Long calOrg) {
		this.calOrg = calOrg;
	}

	public Long getManuOrg() {
		return manuOrg;
	}

	public void setManuOrg(Long manuOrg) {
		this.manuOrg = manuOrg;
	}

	public Long getCostAccount() {
		return costAccount;
	}

	public void setCostAccount(Long costAccount) {
		this.costAccount = costAccount;
	}

	public Long getClosePeriod() {
		return closePeriod;
	}

	public void setClosePeriod(Long closePeriod) {
		this.closePeriod = closePeriod;
	}

	public String getCalOrgName() {
		return calOrgName;
	}

	public void setCalOrgName(String calOrgName) {
		this.calOrgName = calOrgName;
	}

	public String getManuOrgName() {
		return manuOrgName;
	}

	public void setManuOrgName(String manuOrgName) {
		this.manuOrgName = manuOrgName;
	}

	public String getCostAccountName() {
		return costAccountName;
	}

	public void setCostAccountName(String costAccountName) {
		this.costAccountName = costAccountName;
	}
}
