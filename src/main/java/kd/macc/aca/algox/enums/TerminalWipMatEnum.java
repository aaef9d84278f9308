/*
 * Pairs each stored code for the work-in-process check type, the check allocation algorithm and
 * the allocation status with a display name. getName loads that name through the resource manager
 * with the constant's own key in the business project, while getValue returns the raw code kept in
 * bills.
 */
package kd.macc.aca.algox.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 终产品在产盘点：盘点方式、盘点分配算法、分配状态
 */
public enum TerminalWipMatEnum {

	CHECKTYPE_QTY("qty", "数量", "TerminalWipMatEnum_0"),
	CHECKTYPE_AMOUNT("amount", "金额", "TerminalWipMatEnum_1"),
	CHECKCAL_EQUIVALENT("equivalent", "综合约当", "TerminalWipMatEnum_2"),
	ALLOCSTATUS_ALLOC("1", "已分配", "TerminalWipMatEnum_3");

	private final String value;
	private final String name;
	private final String resKey;

	TerminalWipMatEnum(String value, String name, String resKey) {
		this.value = value;
		this.name = name;
		this.resKey = resKey;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return ResManager.loadKDString(name, resKey, "macc-aca-business");
	}
}
