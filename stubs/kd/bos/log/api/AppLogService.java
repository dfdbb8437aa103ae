package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the host platform's operation log: keeps the lines and prints them. */
public class AppLogService implements ILogService {
    private final List<AppLogInfo> lines = new ArrayList<>();

    @Override
    public synchronized void addBatchLog(List<AppLogInfo> logs) {
        logs.forEach(System.out::println);
        lines.addAll(logs);
    }

    public synchronized List<AppLogInfo> getLines() {
        return new ArrayList<>(lines);
    }
}
