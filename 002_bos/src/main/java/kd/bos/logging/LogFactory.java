/*
 * Adapts slf4j loggers to Log. Each getLog call makes a new thin wrapper around the logger slf4j
 * returns for the class or name, and every method forwards to it.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out {@link Log}s written through slf4j.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Slf4jLog(LoggerFactory.getLogger(clazz));
    }

    public static Log getLog(String name) {
        return new Slf4jLog(LoggerFactory.getLogger(name));
    }

    /**
     * The varargs array goes straight to slf4j, which treats a trailing Throwable with no
     * placeholder left for it as the exception to log.
     */
    private static final class Slf4jLog implements Log {
        private final Logger logger;

        Slf4jLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public void debug(String msg, Object... args) {
            logger.debug(msg, args);
        }

        @Override
        public void info(String msg, Object... args) {
            logger.info(msg, args);
        }

        @Override
        public void warn(String msg, Object... args) {
            logger.warn(msg, args);
        }

        @Override
        public void warn(Throwable t) {
            // The throwable's message becomes the log text; String.valueOf turns a null message
            // into "null".
            logger.warn(String.valueOf(t.getMessage()), t);
        }

        @Override
        public void error(String msg, Object... args) {
            logger.error(msg, args);
        }

        @Override
        public void error(Throwable t) {
            logger.error(String.valueOf(t.getMessage()), t);
        }
    }
}
