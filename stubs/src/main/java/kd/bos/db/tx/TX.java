// Stand-in for the platform's transactions (kd.bos.db.tx.TX): the first open handle of a thread begins a transaction on
// that thread's connection, inner handles join it; closing the outermost commits, or rolls back when one was marked.
package kd.bos.db.tx;

public class TX {

	static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[2]);

	public static TXHandle required() {
		return new TXHandle();
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
