package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import standin.pur.BillGenericService;
import standin.reserve.MpsReserveService;
import standin.sal.SalService;

/**
 * Stand-in of the host platform's call into another module's service: the method of that name
 * on the stand-in service registered under the cloud, app and service name.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("scm/pur/IBillGenericService", new BillGenericService());
        SERVICES.put("mpscmm/mscommon/MpsReserveService", new MpsReserveService());
        SERVICES.put("scmc/sm/SalService", new SalService());
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only the three services registered above can be found here, and any other name throws;
        // the platform instead dispatches the call to the named service of whichever app provides
        // it.
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
