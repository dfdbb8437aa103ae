package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.log.api.AppLogService;
import kd.bos.log.api.ILogService;

/** Stand-in of the host platform's service factory: the stand-in services by their interface. */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, new AppLogService());
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
