package kd.bos.exception;

/**
 * Turns any exception into an unchecked one.
 */
public class KDExceptionKit {
    public static RuntimeException wrapRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new KDException(e, BosErrorCode.systemError, e.getMessage());
    }
}
