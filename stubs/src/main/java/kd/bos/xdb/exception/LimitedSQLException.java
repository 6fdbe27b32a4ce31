/*
 * Stand-in for the sharding engine: a refusal that carries the platform's error code.
 */
package kd.bos.xdb.exception;

import kd.bos.exception.ErrorCode;

/**
 * The stand-in engine throws none; the platform's error mapping recognises it in a cause chain.
 */
public class LimitedSQLException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public LimitedSQLException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
