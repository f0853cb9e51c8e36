// Stand-in of the business platform: the current request's user and trace id, set by the host.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private long currUserId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    /** Starts a new request for the given user, as the host does when a user calls in. */
    public static RequestContext create(long currUserId) {
        current = new RequestContext();
        current.currUserId = currUserId;
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
