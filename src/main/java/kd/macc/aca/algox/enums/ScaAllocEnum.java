/*
 * Holds the codes stored in allocation bills' status, allocation type and use type fields; equal
 * codes belong to different fields.
 */
package kd.macc.aca.algox.enums;

/**
 * 分配单据（零星物料分配、制造费用分配）的状态与类型
 */
public enum ScaAllocEnum {
	/** 分配状态：已确认 */
	ALLOCSTATUS_CONFIRM("2"),
	/** 分配类型：自动分配 */
	ALLOCTYP_AUTO("1"),
	/** 分配类型：手工分配 */
	ALLOCTYPE_MANUAL("2"),
	/** 耗用类型：直接耗用 */
	USETYPE_DRIECT("2");

	private final String value;

	ScaAllocEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
