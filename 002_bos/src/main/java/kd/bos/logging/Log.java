package kd.bos.logging;

/**
 * The platform's logger. Messages take slf4j's {@code {}} placeholders; a trailing Throwable argument is logged as the
 * cause.
 */
public interface Log {
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void warn(Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);
}
