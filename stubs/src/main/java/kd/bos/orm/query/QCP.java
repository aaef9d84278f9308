// Stand-in for the platform's filter comparison operators (kd.bos.orm.query.QCP).
package kd.bos.orm.query;

/**
 * The platform's QCP has more operators than these seven, such as like.
 */
public class QCP {

	public static final String equals = "=";
	public static final String not_equals = "!=";
	public static final String large_than = ">";
	public static final String large_equals = ">=";
	public static final String less_than = "<";
	public static final String less_equals = "<=";
	public static final String in = "in";
}
