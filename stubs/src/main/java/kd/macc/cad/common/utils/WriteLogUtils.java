// Small stand-in for kd.macc.cad.common.utils.WriteLogUtils of the cost-accounting base app (cad), written from its callers.
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {

	private WriteLogUtils() {
	}

	/**
	 * 写操作日志
	 */
	public static void writeLog(ILogService logService, RequestContext ctx, String opName, String description,
			String entity, String appId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(ctx.getCurrUserId());
		logInfo.setOpName(opName);
		logInfo.setOpDescription(description);
		logInfo.setBizObjID(entity);
		logInfo.setBizAppID(appId);
		logInfo.setOpTime(new Date());
		logService.addLog(logInfo);
	}
}
