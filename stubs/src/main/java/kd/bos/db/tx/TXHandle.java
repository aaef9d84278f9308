// Stand-in for the platform's transaction handle (kd.bos.db.tx.TXHandle), see TX.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

	private boolean closed;

	TXHandle() {
		int[] state = TX.DEPTH.get();
		if (state[0]++ == 0) {
			state[1] = 0;
			try {
				DB.connection().setAutoCommit(false);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public void markRollback() {
		TX.DEPTH.get()[1] = 1;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		int[] state = TX.DEPTH.get();
		if (--state[0] == 0) {
			Connection c = DB.connection();
			try {
				if (state[1] == 1) {
					c.rollback();
				} else {
					c.commit();
				}
				c.setAutoCommit(true);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
