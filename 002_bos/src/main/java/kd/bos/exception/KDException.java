/*
 * Builds the message once at construction from the code's template and the arguments, and keeps
 * both for callers that read them back. Every constructor funnels into the one that takes the
 * cause first. The (code, cause) form passes no arguments, so its message is the bare template.
 */
package kd.bos.exception;

import java.util.IllegalFormatException;

import kd.bos.util.ExceptionUtils;

/**
 * The platform's unchecked exception: an {@link ErrorCode} whose message template is filled with the arguments.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(ErrorCode errorCode, Throwable cause) {
        this(cause, errorCode);
    }

    /**
     * The message becomes the single format argument; with template "%s", "bad id" gives "bad id".
     */
    public KDException(ErrorCode errorCode, String message, Throwable cause) {
        this(cause, errorCode, message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The stack trace of the cause, or null where there is none.
     */
    public String getStackTraceMessage() {
        return getCause() == null ? null : ExceptionUtils.getExceptionStackTraceMessage(getCause());
    }

    /**
     * With no arguments the template is returned as is, null included. Otherwise String.format is
     * tried, and surplus arguments are ignored. If the template has no % or cannot format the
     * arguments, they are appended, space-separated: "x %d" with ("a") gives "x %d a", and a null
     * template with (1, 2) gives "1 2".
     */
    private static String format(ErrorCode errorCode, Object[] args) {
        String template = errorCode == null ? null : errorCode.getMessage();
        if (args == null || args.length == 0) {
            return template;
        }
        if (template != null && template.contains("%")) {
            try {
                return String.format(template, args);
            } catch (IllegalFormatException e) {
                // the arguments are appended below
            }
        }
        StringBuilder s = new StringBuilder(template == null ? "" : template);
        for (Object arg : args) {
            if (s.length() > 0) {
                s.append(' ');
            }
            s.append(arg);
        }
        return s.toString();
    }
}
