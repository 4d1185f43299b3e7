// Stand-in for the host platform: hands out its services; the log service keeps what it gets.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

	/** every log record written, in order */
	public static final List<AppLogInfo> LOGS = new ArrayList<>();

	private static final ILogService LOG_SERVICE = new ILogService() {
		@Override
		public void addLog(AppLogInfo appLogInfo) {
			LOGS.add(appLogInfo);
		}

		@Override
		public void addBatchLog(List<AppLogInfo> appLogInfos) {
			LOGS.addAll(appLogInfos);
		}
	};

	/**
	 * Any type but ILogService throws ClassCastException here, unlike the platform.
	 */
	public static <T> T getService(Class<T> type) {
		return type.cast(LOG_SERVICE);
	}
}
