package kd.bos.context;

import kd.bos.util.ExceptionUtils;

/**
 * The context of the request a thread works for: the tenant and the account whose databases it reaches.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<String> SET_STACK = new ThreadLocal<>();

    private String tenantId;
    private String accountId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
            SET_STACK.remove();
        } else {
            CURRENT.set(rc);
            SET_STACK.set(ExceptionUtils.getExceptionStackTraceMessage(new Throwable("RequestContext set")));
        }
    }

    /**
     * Creates an empty context, set on the current thread when {@code setToThread} is true.
     */
    public static RequestContext create(boolean setToThread) {
        RequestContext rc = new RequestContext();
        if (setToThread) {
            set(rc);
        }
        return rc;
    }

    /**
     * Where the current thread's context was set, as a stack trace; null when none is set.
     */
    public static String getSetStack() {
        return SET_STACK.get();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
