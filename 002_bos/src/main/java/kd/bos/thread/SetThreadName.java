package kd.bos.thread;

/**
 * Keeps the current trace id in the thread's name, so that thread dumps show which request a thread serves.
 */
public class SetThreadName {
    private static final String TRACE_MARK = " traceId=";

    /**
     * Resets the name to the thread's own, without a trace id.
     */
    public static void start() {
        Thread t = Thread.currentThread();
        String name = t.getName();
        int i = name.indexOf(TRACE_MARK);
        if (i >= 0) {
            t.setName(name.substring(0, i));
        }
    }

    public static void setTraceId(String traceId) {
        start();
        Thread t = Thread.currentThread();
        t.setName(t.getName() + TRACE_MARK + traceId);
    }
}
