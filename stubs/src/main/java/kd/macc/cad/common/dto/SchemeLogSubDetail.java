/*
 * A small stand-in for kd.macc.cad.common.dto.SchemeLogSubDetail of the cost-accounting base app (cad),
 * written from its callers: how many rows a step handled for one org / cost center / cost account.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

public class SchemeLogSubDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Long org;
	private final Long costCenter;
	private final Long costAccount;
	private final int qty;

	public SchemeLogSubDetail(Long org, Long costCenter, Long costAccount, int qty) {
		this.org = org;
		this.costCenter = costCenter;
		this.costAccount = costAccount;
		this.qty = qty;
	}

	public Long getOrg() {
		return org;
	}

	public Long getCostCenter() {
		return costCenter;
	}

	public Long getCostAccount() {
		return costAccount;
	}

	public int getQty() {
		return qty;
	}

	@Override
	public String toString() {
		return "org=" + org + ", costCenter=" + costCenter + ", costAccount=" + costAccount + ", qty=" + qty;
	}
}
