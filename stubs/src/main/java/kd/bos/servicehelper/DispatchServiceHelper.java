// Stand-in of the business platform: calls a service registered under cloud/app/service by method
// name. The stand-ins of the servers the module reaches register here.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.isc.stub.ErpOrderService;
import kd.isc.stub.IscFlowService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register("isc", "iscb", "IscFlowService", new IscFlowService());
        register("isc", "iscb", "ErpOrderService", new ErpOrderService());
    }

    public static synchronized void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "/" + appId + "/" + serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // Unlike the platform, which calls a service deployed under that cloud and app, this stub
        // only finds an object registered in its own map, and throws IllegalStateException when
        // there is none.
        Object service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
