// Stand-in for the host platform: the operation log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {

	void addLog(AppLogInfo appLogInfo);

	void addBatchLog(List<AppLogInfo> appLogInfos);
}
