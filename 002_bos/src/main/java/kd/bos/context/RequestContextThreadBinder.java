package kd.bos.context;

/**
 * Binds a request context to the thread that works for it.
 */
public class RequestContextThreadBinder {
    public static void bind(RequestContext rc) {
        RequestContext.set(rc);
    }
}
