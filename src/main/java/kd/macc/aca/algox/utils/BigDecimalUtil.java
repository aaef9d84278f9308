/*
 * Converts loose numeric values to BigDecimal and checks them against the column range. getOrZero
 * maps null to zero and other objects through their string form. isOutOfRange is true from 10^13
 * in magnitude, so 9999999999999.9 passes.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * 金额数量工具
 */
public class BigDecimalUtil {

	/** numeric(23,10) 整数部分最多13位 */
	private static final BigDecimal MAX_VALUE = BigDecimal.TEN.pow(13);

	private BigDecimalUtil() {
	}

	public static BigDecimal getOrZero(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	/**
	 * 超出数据库数值字段 numeric(23,10) 的范围
	 */
	public static boolean isOutOfRange(BigDecimal value) {
		return value != null && value.abs().compareTo(MAX_VALUE) >= 0;
	}
}
