// Stand-in of the integration hub's flow service: start records the flow and gives it a new instance id.
package kd.isc.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IscFlowService {

    private static final Map<Long, Object[]> FLOWS = new LinkedHashMap<>();

    public synchronized Long start(String serviceCode, List<Object> inputs) {
        long instanceId = 900000L + FLOWS.size() + 1;
        FLOWS.put(instanceId, new Object[]{serviceCode, new ArrayList<>(inputs)});
        return instanceId;
    }

    /** The service code and inputs a flow was started with, or null. */
    public static synchronized Object[] getFlow(Long instanceId) {
        return FLOWS.get(instanceId);
    }
}
