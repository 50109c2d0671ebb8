// Host stand-in: the request's context: tenant, account and trace id.
package kd.bos.context;

public class RequestContext {
    /**
     * Every thread shares this one context with fixed tenant and account ids, whereas the host's
     * RequestContext.get gives the context of the current request.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
