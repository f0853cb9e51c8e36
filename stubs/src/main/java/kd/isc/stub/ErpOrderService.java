// Stand-in of the ERP's order API, reached through the integration hub: makes one purchase order
// per order in the request, numbered by its own counter, with one line per entry, and answers a
// JSON text naming each order with its supplier and source entry ids.
package kd.isc.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class ErpOrderService {

    private static int orderSeq;

    /** Bids send the orders as a list with "entry" rows; compare bills as a map of orders with an "entry" map. */
    public synchronized String execute(Map<String, Object> request) {
        Object action = request.get("action");
        Object data = request.get("data");
        if (!"souBidToOrder".equals(action) && !"souCompareToOrder".equals(action)
                || !(data instanceof List || data instanceof Map)) {
            return reply(false, "unreadable request: action " + action + ", data " + data, null);
        }
        Collection<?> orders = data instanceof List ? (List<?>) data : new ArrayList<>(((Map<?, ?>) data).values());
        List<Map<String, Object>> made = new ArrayList<>();
        for (Object order : orders) {
            Map<?, ?> orderMap = (Map<?, ?>) order;
            Object entry = orderMap.get("entry");
            Collection<?> lines = entry instanceof Map ? ((Map<?, ?>) entry).values() : (Collection<?>) entry;
            // The compare request's "botpNumber" item and an order without lines make nothing.
            if (lines == null || lines.isEmpty()) {
                continue;
            }
            List<Object> entryIds = new ArrayList<>();
            for (Object line : lines) {
                entryIds.add(String.valueOf(((Map<?, ?>) line).get("entryid")));
            }
            Object supplier = orderMap.get("supplier");
            Map<String, Object> po = new LinkedHashMap<>();
            po.put("billno", String.format("CGDD-%06d", ++orderSeq));
            po.put("supplier", supplier != null ? supplier : ((Map<?, ?>) lines.iterator().next()).get("supplier"));
            po.put("entryids", entryIds);
            made.add(po);
        }
        return reply(true, null, made);
    }

    private static String reply(boolean success, String message, List<Map<String, Object>> orders) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", success);
        reply.put(success ? "orders" : "message", success ? orders : message);
        return SerializationUtils.toJsonString(reply);
    }
}
