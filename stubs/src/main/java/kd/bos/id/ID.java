// Stand-in for the platform's id generator (kd.bos.id.ID), on the one sequence of kd.bos.db.DB.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

	public static String genStringId() {
		return String.valueOf(DB.genLongId("id"));
	}
}
