// Stand-in for the platform's operation log service (kd.bos.log.api.ILogService).
package kd.bos.log.api;

public interface ILogService {

	void addLog(AppLogInfo info);
}
