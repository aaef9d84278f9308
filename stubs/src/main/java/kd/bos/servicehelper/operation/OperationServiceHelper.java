// Stand-in for the platform's operation service (kd.bos.servicehelper.operation.OperationServiceHelper), with the
// operations the project calls: save (each bill on its own), unaudit (billstatus C to A) and donothing.
package kd.bos.servicehelper.operation;

import java.sql.Savepoint;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String op, String entity, Object[] pks, OperateOption option) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(pks, MainEntityType.get(entity));
		OperationResult result = run(op, objs);
		if (objs.length < pks.length) {
			result.addError("数据不存在或已被删除。");
		}
		return result;
	}

	public static OperationResult executeOperate(String op, String entity, DynamicObject[] objs, OperateOption option) {
		return run(op, objs);
	}

	/**
	 * Any operation key other than unaudit and donothing is run as a plain save, and the option is
	 * ignored, whereas the platform runs the operation configured for the entity with its
	 * validators and plug-ins.
	 */
	private static OperationResult run(String op, DynamicObject[] objs) {
		OperationResult result = new OperationResult();
		try (TXHandle h = TX.required()) {
			for (DynamicObject obj : objs) {
				if ("unaudit".equals(op) && !"C".equals(obj.getString("billstatus"))) {
					result.addError("单据不是已审核状态，不能反审核。");
					continue;
				}
				if ("donothing".equals(op)) {
					result.getSuccessPkIds().add(obj.getPkValue());
					continue;
				}
				if ("unaudit".equals(op)) {
					obj.set("billstatus", "A");
				}
				Savepoint sp = null;
				try {
					sp = DB.connection().setSavepoint();
					SaveServiceHelper.save(new DynamicObject[] {obj});
					result.getSuccessPkIds().add(obj.getPkValue());
				} catch (Exception e) {
					try {
						DB.connection().rollback(sp);
					} catch (Exception ignored) {
						// the transaction is rolled back as a whole then
					}
					result.addError(e.getMessage());
				}
			}
		}
		return result;
	}
}
