/*
 * Unchecked exception for temp-table failures, so callers need no throws clause; each constructor
 * passes its message and cause straight to RuntimeException.
 */
package kd.bos.db.pktemptable.exception;

public class PKTempTableException extends RuntimeException {

    public PKTempTableException(String message) {
        super(message);
    }

    public PKTempTableException(String message, Throwable cause) {
        super(message, cause);
    }

    public PKTempTableException(Throwable cause) {
        super(cause);
    }
}
