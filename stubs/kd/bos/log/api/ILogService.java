package kd.bos.log.api;

import java.util.List;

/** Stand-in of the host platform's operation log service. */
public interface ILogService {

    void addBatchLog(List<AppLogInfo> logs);
}
