/*
 * Maps each scheme operation to the key string that the scheme entrance matches against a step's
 * operation.
 */
package kd.macc.aca.common.enums;

/**
 * 自动执行方案中实体的操作
 */
public enum EntityOperEnum {
	/** 从内部系统导入 */
	OPER_SYSIMPORT("sysimport"),
	/** 引入 */
	OPER_IMPORT("import"),
	/** 分配 */
	OPER_ALLOC("alloc");

	private final String value;

	EntityOperEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
