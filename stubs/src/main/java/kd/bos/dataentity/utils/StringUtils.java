// Stand-in for the platform's string helpers (kd.bos.dataentity.utils.StringUtils).
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
