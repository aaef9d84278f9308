// Small stand-in for kd.macc.cad.common.utils.CadEmptyUtils of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;

public class CadEmptyUtils {

	private CadEmptyUtils() {
	}

	public static boolean isEmpty(Long value) {
		return value == null || value.longValue() == 0L;
	}

	public static boolean isEmpty(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	public static boolean isEmpty(Object value) {
		return value == null;
	}
}
