/*
 * Keeps at most one OperationContext per thread in a ThreadLocal. get returns null until set is
 * called and again after remove; each context carries only its app id.
 */
package kd.bos.context;

/**
 * The operation a thread carries out, for its logs and traces.
 */
public class OperationContext {
    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    private final String appId;

    public OperationContext(String appId) {
        this.appId = appId;
    }

    public static OperationContext get() {
        return CURRENT.get();
    }

    public static void set(OperationContext oc) {
        CURRENT.set(oc);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getAppId() {
        return appId;
    }
}
