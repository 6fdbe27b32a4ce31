/*
 * Resets the current thread's per-request state. It releases thread locals, restarts the thread
 * name and binds a fresh request context carrying a new trace ID. The request-context classes are
 * reached by reflection in the static block, and resetThread does nothing if that lookup failed.
 */
package kd.bos.db.pktemptable.utils;

import java.lang.reflect.Method;

import kd.bos.thread.SetThreadName;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

public final class PKTempTableThreadUtils {
    private static Method requestContextCreateMethod;
    private static Method setTraceIdMethod;
    private static Method bindRequestContextMethod;
    private static boolean reflectSuccess;

    static {
        // Becomes true only after all three methods are found; any missing class or method leaves
        // it false.
        reflectSuccess = false;
        try {
            final Class<?> rcClass = Class.forName("kd.bos.context.RequestContext");
            requestContextCreateMethod = rcClass.getDeclaredMethod("create");
            setTraceIdMethod = rcClass.getMethod("setTraceId", String.class);
            final Class<?> rcTbClass = Class.forName("kd.bos.context.RequestContextThreadBinder");
            bindRequestContextMethod = rcTbClass.getDeclaredMethod("bind", rcClass);
            reflectSuccess = true;
        } catch (Exception ex) {
            // skip
        }
    }

    private PKTempTableThreadUtils() {

    }

    public static void resetThread() {
        if (!reflectSuccess) {
            return;
        }
        // An exception stops the remaining steps and is swallowed, so steps already done stay
        // done.
        try {
            // release thread local
            ThreadLocals.release();

            // reset thread name
            SetThreadName.start();

            // set new trace id
            final String traceId = TraceIdUtil.createTraceIdString();
            SetThreadName.setTraceId(traceId);

            // set new request context
            final Object rc = requestContextCreateMethod.invoke(null);
            setTraceIdMethod.invoke(rc, traceId);
            bindRequestContextMethod.invoke(null, rc);
        } catch (Exception ex) {
            // skip
        }

    }

}
