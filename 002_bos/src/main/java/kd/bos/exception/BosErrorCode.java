/*
 * Declares the platform's shared ErrorCode constants. Each has the template "%s", so a KDException
 * built with one takes its message from its single argument.
 */
package kd.bos.exception;

/**
 * The platform's error codes.
 */
public class BosErrorCode {
    /**
     * ErrorCode equality goes by the code alone, so every constant here needs a distinct code or
     * two of them would compare equal.
     */
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    /**
     * KDExceptionKit uses systemError when it wraps a checked exception.
     */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");
    public static final ErrorCode parse = new ErrorCode("bos.parse", "%s");
    public static final ErrorCode configNotFound = new ErrorCode("bos.configNotFound", "%s");
    public static final ErrorCode dataSource = new ErrorCode("bos.dataSource", "%s");
    public static final ErrorCode dbOverMaxCount = new ErrorCode("bos.dbOverMaxCount", "%s");
    public static final ErrorCode limitOverMaxCount = new ErrorCode("bos.limitOverMaxCount", "%s");
    public static final ErrorCode transactionLeak = new ErrorCode("bos.transactionLeak", "%s");
    /**
     * sQL is the default code of SecureExceptionUtil.wrapSQLException; the timeout and
     * duplicate-key codes below are its more specific choices.
     */
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "%s");
    public static final ErrorCode sQLTranslate = new ErrorCode("bos.sqlTranslate", "%s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sqlRWTimeOut", "%s");
    public static final ErrorCode sQLDuplicateKey = new ErrorCode("bos.sqlDuplicateKey", "%s");
    public static final ErrorCode sQLTableNotExist = new ErrorCode("bos.sqlTableNotExist", "%s");
}
