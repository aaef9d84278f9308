// Stand-in for the platform's collection helpers (kd.bos.orm.util.CollectionUtils).
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
