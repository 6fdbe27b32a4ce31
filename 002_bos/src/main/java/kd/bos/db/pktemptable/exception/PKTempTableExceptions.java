/*
 * Static helper that turns any exception into a PKTempTableException, returning it unchanged when
 * it already is one and otherwise wrapping it with the message.
 */
package kd.bos.db.pktemptable.exception;

public class PKTempTableExceptions {
    private PKTempTableExceptions() {
    }

    public static PKTempTableException asPKTempTableException(String msg, Exception ex) {
        if (ex instanceof PKTempTableException) {
            return (PKTempTableException) ex;
        }
        return new PKTempTableException(msg, ex);
    }
}
