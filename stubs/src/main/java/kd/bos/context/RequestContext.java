// Stand-in for the platform's request context: the current user and org, set by the example or a
// test, and the one tenant and account of a run.
package kd.bos.context;

public class RequestContext {

    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private final String requestId = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getTenantCode() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }
}
