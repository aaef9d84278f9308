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
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Double || value instanceof Float) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		String text = value.toString().trim();
		return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
	}

	/**
	 * 超出数据库数值字段 numeric(23,10) 的范围
	 */
	public static boolean isOutOfRange(BigDecimal value) {
		return value != null && value.abs().compareTo(MAX_VALUE) >= 0;
	}
}
