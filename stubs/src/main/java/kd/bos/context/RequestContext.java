// Stand-in for the form platform: the session of the current user; the host sets the user and business partner.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private Long bizPartnerId;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        // Every caller on every thread gets this one shared instance in this stub, unlike the
        // platform, which keeps a context per request thread.
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Host entry point: the user of the session. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** Null when the user is no business partner. */
    public Long getBizPartnerId() {
        return bizPartnerId;
    }

    /** Host entry point: the business partner of the user, or null. */
    public void setBizPartnerId(Long bizPartnerId) {
        this.bizPartnerId = bizPartnerId;
    }

    public String getTraceId() {
        return traceId;
    }
}
