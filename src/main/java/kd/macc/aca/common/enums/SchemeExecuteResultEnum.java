/*
 * Gives the success and fail codes written as the result of scheme log details.
 */
package kd.macc.aca.common.enums;

/**
 * 自动执行方案步骤的执行结果
 */
public enum SchemeExecuteResultEnum {
	SUCCESS("success"),
	FAIL("fail");

	private final String value;

	SchemeExecuteResultEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
