// Small stand-in for kd.macc.cad.common.enums.ScaAllocEnum of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {

	/** 使用类型：公共耗用 */
	USETYPE_PUBLIC("1"),
	/** 分配状态：已确认 */
	ALLOCSTATUS_CONFIRM("2");

	private final String value;

	ScaAllocEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
