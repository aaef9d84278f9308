// Stand-in for the platform's delete service (kd.bos.servicehelper.operation.DeleteServiceHelper): deletes bills with
// their entry and sub-entry rows.
package kd.bos.servicehelper.operation;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		return delete(MainEntityType.get(entity), QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1).toArray());
	}

	public static int delete(MainEntityType type, Object[] pks) {
		int n = 0;
		try (TXHandle h = TX.required()) {
			for (Object pk : pks) {
				for (MainEntityType entry : type.getEntries().values()) {
					SaveServiceHelper.deleteRows(entry, pk);
				}
				n += DB.update(null, "DELETE FROM " + type.getTable() + " WHERE fid = ?", new Object[] {((Number) pk).longValue()});
			}
		}
		return n;
	}
}
