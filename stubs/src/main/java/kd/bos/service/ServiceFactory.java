// Stand-in for the platform's service factory (kd.bos.service.ServiceFactory): the log service stores entries in the
// entity bos_operatelog.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ServiceFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> cls) {
		// Any class other than ILogService throws in this stub, while the platform's factory
		// serves other service interfaces too.
		if (cls != ILogService.class) {
			throw new IllegalArgumentException("no service " + cls.getName());
		}
		ILogService service = info -> {
			DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
			log.set("user", info.getUserID());
			log.set("opname", info.getOpName());
			log.set("opdescription", info.getOpDescription());
			log.set("bizobj", info.getBizObjID());
			log.set("bizapp", info.getBizAppID());
			log.set("optime", info.getOpTime());
			SaveServiceHelper.save(new DynamicObject[] {log});
		};
		return (T) service;
	}
}
