// Stand-in of the business platform: the apps' system-control parameters, kept in memory; an app
// whose parameters were never saved has none.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMETERS = new HashMap<>();

    public static synchronized Map<String, Object> loadAppParameter(String appId) {
        Map<String, Object> parameters = PARAMETERS.get(appId);
        return parameters == null ? null : new HashMap<>(parameters);
    }

    public static synchronized void saveAppParameter(String appId, Map<String, Object> parameters) {
        PARAMETERS.put(appId, new HashMap<>(parameters));
    }
}
