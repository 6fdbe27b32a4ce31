/*
 * Stand-in for the sharding engine: turning any throwable into an unchecked one.
 */
package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * A RuntimeException as it is; the cause of an InvocationTargetException in its place; anything else inside a
     * RuntimeException.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new RuntimeException(e);
    }

    /**
     * Always a new RuntimeException with the message and the cause.
     */
    public static RuntimeException asRuntimeException(String message, Throwable e) {
        return new RuntimeException(message, e);
    }

    /**
     * Same as asRuntimeException(Throwable).
     */
    public static RuntimeException wrap(Throwable e) {
        return asRuntimeException(e);
    }
}
