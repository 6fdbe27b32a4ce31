package kd.bos.security;

/**
 * A caller found on the stack: its class (null where it cannot be loaded) and its depth, counted
 * from the bottom of the stack, which KDReflection.getCallerMethodName takes.
 */
public class KDCallerInfo {

    private final Class<?> callerClass;
    private final int callStackDepth;

    KDCallerInfo(Class<?> callerClass, int callStackDepth) {
        this.callerClass = callerClass;
        this.callStackDepth = callStackDepth;
    }

    public Class<?> getCallerClass() {
        return callerClass;
    }

    public int getCallStackDepth() {
        return callStackDepth;
    }
}
