/*
 * Turns a database failure into two KDException forms: a detailed one for logging and one for
 * rethrowing, whose detail depends on ShowExceptionMode. A caller fills the fields through
 * Builder, then calls getLogCause or getRethrowCause. The first of those calls runs wrapper once
 * and caches both results. causeHasWrapped first passes through causes that are already
 * classified. Otherwise each message is assembled from connection, request context, transaction,
 * truncated SQL and parameters, and wrapSQLException picks the exception kind from an ErrorCode
 * found by walking the cause chain with a per-database mapping.
 */
package kd.bos.db;

import com.mysql.cj.exceptions.CJException;
import com.mysql.cj.exceptions.CJTimeoutException;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLTimeoutException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.exception.XDBErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.LimitedSQLException;

/**
 * 构造日志消息
 *
 */
class ExceptionWrapper {
    /**
     * Used here only to record a failure while quoting array parameters.
     */
    private static final Log logger = LogFactory.getLog(ExceptionWrapper.class);

    //抛出异常中SQL最大长度
    private static final int SUB_SQL_LENGTH_FOR_RETHROW = 1024;
    //记录日志时SQL最大长度
    private static final int SUB_SQL_LENGTH_FOR_LOG = 10240;
    //抛出异常中SQL参数最大个数
    static final int SUB_PARAMETER_COUNT_FOR_RETHROW = 50;
    //记录日志时SQL参数最大个数
    private static final int SUB_PARAMETER_COUNT_FOR_LOG = 1000;

    //user
    private DelegateConnection conn;
    /**
     * May be null; the message text is then empty and the mapping yields the generic sQL code,
     * because every path through sqlException2ErrorCode and eachThrowable returns sQL for a null
     * cause.
     */
    private Throwable cause;
    /**
     * Must be non-null whenever a log message or a DEBUG message is built, since appendSubSQL
     * reads its length.
     */
    private String sql;
    /**
     * May be null; printed as [] when parameters are logged.
     */
    private Object[] params;
    /**
     * When false, neither the log message nor the DEBUG message gets a Parameters line.
     */
    private boolean logWithParameter;
    private boolean errorLogWithConnection;
    private boolean throwWithConnectionLifeCycle;
    /**
     * Must be set unless causeHasWrapped short-circuits, because a switch on a null enum throws
     * NullPointerException.
     */
    private ShowExceptionMode showExceptionMode;

    //inner
    private String causeMessage;
    private Throwable logCause;
    private Throwable rethrowCause;
    /**
     * Shared by both wrapSQLException calls. It is set either by causeHasWrapped or on the first
     * wrapSQLException call, so the rethrow exception reuses the code already found for the log
     * exception instead of classifying the cause again.
     */
    private ErrorCode errorCode;
    /**
     * Ensures the messages and exceptions are built at most once per instance.
     */
    private boolean hasWrapperCause = false;

    private ExceptionWrapper() {
    }

    /**
     * Order matters: causeHasWrapped must run before the two builders because it fills
     * causeMessage, which they append.
     */
    private void wrapper() {
        if (hasWrapperCause) {
            return;
        }
        // An already-classified cause is reused for both results, and no context message is built
        // for it.
        if (!causeHasWrapped()) {
            wrapperLogCause();
            wrapperRethrowCause();
        }
        hasWrapperCause = true;
    }

    /**
     * Returns true when cause can be used without context wrapping. As a side effect, it always
     * leaves causeMessage non-null, so the appenders can call contains on it.
     */
    private boolean causeHasWrapped() {
        causeMessage = cause == null ? "" : cause.getMessage();
        if (causeMessage == null) {
            causeMessage = "";
        }

        if (cause instanceof SQLException) {
            SQLException e = (SQLException) cause;
            // SQLState 22007 gets a fixed prefix and the generic sQL code; this form carries
            // causeMessage but no SQL, parameters or context, and is the same for log and rethrow.
            if("22007".equals(e.getSQLState())) {
                logCause = rethrowCause = SecureExceptionUtil.wrapSQLException(new SQLException("Input data format error or charset unsupported: " + causeMessage, e.getSQLState(), e.getErrorCode(), cause));
                errorCode = BosErrorCode.sQL;
                return true;
            }
        }

        if (cause instanceof KDException) {
            KDException kdException = (KDException) cause;
            // A KDException already carrying one of these three codes is returned unchanged, so an
            // exception this class produced is not nested a second time.
            ErrorCode[] wrappedErrorCodes = {BosErrorCode.sQL, BosErrorCode.sQLRWTimeOut, BosErrorCode.sQLDuplicateKey};
            for (ErrorCode code: wrappedErrorCodes) {
                if (code.equals(kdException.getErrorCode())) {
                    rethrowCause = kdException;
                    logCause = kdException;
                    errorCode = kdException.getErrorCode();
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Idempotent: repeated calls return the same object, and so does getRethrowCause.
     */
    public Throwable getLogCause() {
        wrapper();
        return logCause;
    }

    public Throwable getRethrowCause() {
        wrapper();
        return rethrowCause;
    }

    private void wrapperLogCause() {

        // The log form uses the larger limits (10240 SQL characters, 1000 parameters) and always
        // chains the original cause.
        StringBuilder msg = new StringBuilder(4096);

        this.appendErrorLogWithConnection(msg);
        msg.append(causeMessage);
        this.appendContextAndStack(msg);
        appendSubSQL(msg, SUB_SQL_LENGTH_FOR_LOG);
        this.appendSubParameter(msg, SUB_PARAMETER_COUNT_FOR_LOG);
        this.appendConnectionLifeCycle(msg);

        logCause = wrapSQLException(cause, msg.toString(), true);
    }


    private void wrapperRethrowCause() {
        StringBuilder msg = new StringBuilder(4096);
        final String dbException = "Database execute exception.";
        // DEBUG repeats the log sections with the smaller limits (1024 characters, 50 parameters).
        // SAFE shows only the fixed text. Any other mode, STRICT included, adds request context
        // and transaction but no SQL or parameters. SAFE and the default branch also drop the
        // original cause from the chain, although the error code is still derived from it.
        switch (showExceptionMode) {
            //抛出完整错误
            case DEBUG: {
                this.appendErrorLogWithConnection(msg);
                msg.append(causeMessage);
                this.appendContextAndStack(msg);
                this.appendSubSQL(msg, SUB_SQL_LENGTH_FOR_RETHROW);
                this.appendSubParameter(msg, SUB_PARAMETER_COUNT_FOR_RETHROW);
                this.appendConnectionLifeCycle(msg);

                rethrowCause = wrapSQLException(cause, msg.toString(), true);
                break;
            }
            case SAFE: {
                //只抛出统一提示
                msg.append(dbException);
                rethrowCause = wrapSQLException(cause, msg.toString(), false);
                break;
            }
            //抛出错误码，上下文信息
            default: {
                msg.append(dbException);
                this.appendContextAndStack(msg);
                rethrowCause = wrapSQLException(cause, msg.toString(), false);
                break;
            }
        }
    }

    private void appendErrorLogWithConnection(StringBuilder msg) {
        // getDBConfig is called even when the flag is off, so conn must be non-null here.
        DBConfig dbconfig = conn.getDBConfig();
        if (errorLogWithConnection) {
            // Produces a prefix such as "[tenant@route, user@ip:port/schema] " ahead of the cause
            // message.
            msg.append('[').append(dbconfig.getTenantId()).append('@')
                    .append(dbconfig.getRouteKey()).append(", ").append(dbconfig.getUser())
                    .append('@').append(dbconfig.getIp()).append(':').append(dbconfig.getPort())
                    .append('/').append(dbconfig.getSchema()).append("] ");
        }
    }

    private void appendContextAndStack(StringBuilder msg) {
        RequestContextInfo rc = RequestContextInfo.get();
        msg.append("\nRequestContext: tenantId=").append(rc.getTenantId()).append(", accountId=").append(rc.getAccountId());

        String setStack = RequestContextInfo.getRequestContextSetStack();
        // The set-stack line is added only when RequestContextInfo returns one; the transaction
        // line is always added.
        if (setStack != null) {
            msg.append("\nRequestContext.setStack: ").append(setStack);
        }
        msg.append("\nTX: ").append(TX.__getTXContext());
    }

    private void appendSubSQL(StringBuilder msg, int subLength) {
        // Example with limit 1024: a 3000-character statement becomes its first 1024 characters
        // plus " ...", while a statement of exactly 1024 characters is kept whole.
        String subSQL = sql.length() <= subLength ? sql : sql.substring(0, subLength) + " ...";
        msg.append("\nSQL: ");
        msg.append(subSQL);
    }

    private void appendParameter(Object[] tmpParams, StringBuilder msg) {
        if (logWithParameter) {
            msg.append("\nParameters: ");
            if (tmpParams == null) {
                msg.append("[]");
            } else {
                // Strings are quoted before deepToString so that, for example, the string 1 prints
                // as '1' and is distinct from the number 1; nested arrays are expanded by
                // deepToString.
                msg.append(Arrays.deepToString(deepHandleStringObjects(tmpParams)));
            }
        }
    }

    // 字符串参数加引号，数组参数递归处理
    private Object[] deepHandleStringObjects(Object[] objects) {
        // Works on a shallow copy, so the caller's params array is left as it was.
        Object[] tmp = Arrays.copyOf(objects, objects.length);
        for (int i = 0; i < objects.length; i++) {
            Object o = tmp[i];

            // 处理字符串参数
            if (o instanceof String) {
                tmp[i] = "\'" + o + "\'";
            }
            // 处理字符串数组参数
            else if (o != null && o.getClass().isArray()) {
                try {
                    Class<?> componentType = o.getClass().getComponentType();

                    // Object[] is recursed into directly, and String[] is first converted to
                    // Object[]. Arrays of any other component type, such as int[] or Integer[],
                    // are left for deepToString to print unquoted.
                    if (componentType == Object.class) {
                        tmp[i] = deepHandleStringObjects((Object[]) o);
                    } else if (componentType == String.class) {
                        //Java 8 Streams API
                        tmp[i] = deepHandleStringObjects(Arrays.stream((String[]) o).toArray());
                    }
                } catch (Exception e) {
                    // A failure on one element leaves that element as it was, and the loop goes on
                    // with the rest.
                    logger.error("DB deepHandleStringObjects error:" + e.getMessage(), e);
                    //ignore continue forEach
                }
            }
        }
        return tmp;
    }

    private void appendSubParameter(StringBuilder msg, int subLength) {
        // Example with limit 50 and 60 params: only the first 50 are printed, and ", ..." is
        // inserted just before the closing bracket, so the output ends "p50, ...]". The insert is
        // done only when a Parameters line was actually written.
        if (params != null && params.length > subLength) {
            Object[] subParameter = Arrays.copyOf(params, subLength);
            appendParameter(subParameter, msg);
            if (logWithParameter) {
                msg.insert(msg.length() - 1, ", ...");
            }
        } else {
            appendParameter(params, msg);
        }
    }

    private void appendConnectionLifeCycle(StringBuilder msg) {
        // Lifecycle text is added only when the option is on and the message contains one of the
        // two disconnection phrases; the match is case-sensitive.
        if (throwWithConnectionLifeCycle &&
                (causeMessage.contains("unexpected end of stream") ||
                        causeMessage.contains("Server has closed the connection"))) {
            msg.append('\n').append(conn.getLifeCycleMessage());
        }
    }

    /**
     * With retainSourceCause, the SQLState and vendor code are copied from a SQLException or
     * CJException and the original is chained. Without it, only the message text survives.
     */
    private KDException wrapSQLException(Throwable cause, String msg, boolean retainSourceCause) {
        SQLException e;
        if (retainSourceCause) {
            if (cause instanceof SQLException) {
                SQLException sqlException = (SQLException) cause;
                e = new SQLException(msg, sqlException.getSQLState(), sqlException.getErrorCode(), cause);
            } else if (cause instanceof CJException) {
                CJException cjEx = (CJException) cause;
                e = new SQLException(msg, cjEx.getSQLState(), cjEx.getVendorCode(), cause);
            } else {
                e = new SQLException(msg, cause);
            }

        } else {
            e = new SQLException(msg);
        }

        // Computed once per instance; the second call reuses it.
        if (errorCode == null) {
            errorCode = sqlException2ErrorCode(cause, conn.getDBType());
        }

        // Three special codes each select a dedicated wrapper; any other non-null code goes to the
        // generic wrapper together with that code.
        if (errorCode == BosErrorCode.sQLRWTimeOut) {
            return SecureExceptionUtil.wrapSQLTimeoutException(e);
        }

        if (errorCode == BosErrorCode.sQLDuplicateKey) {
            return SecureExceptionUtil.wrapDuplicateKeyException(e);
        }

        if (errorCode == XDBErrorCode.exceedShardingTableQueryLimit) {
            return SecureExceptionUtil.wrapExceedShardingTbQueryLimitException(e);
        }

        if (errorCode != null) {
            return SecureExceptionUtil.wrapSQLException(errorCode, e);
        }

        return SecureExceptionUtil.wrapSQLException(e);
    }

    /**
     * Walks from cause down getCause. At each level, the generic JDBC types and
     * LimitedSQLException take priority over the dialect function, and the first non-null result
     * wins. The visited set stops the walk if a cause repeats. Example: a RuntimeException
     * wrapping a SQLTimeoutException gets null from the dialect function at the first level and
     * sQLRWTimeOut at the second. A chain with no match gets sQL.
     */
    private ErrorCode eachThrowable(Throwable cause, Function<Throwable, ErrorCode> opt) {
        if (opt == null || cause == null) {
            return BosErrorCode.sQL;
        }

        Set<Throwable> visited = new HashSet<>();
        for (Throwable c = cause; c != null && visited.add(c); c = c.getCause()) {

            if ((c instanceof SQLTimeoutException)) {
                return BosErrorCode.sQLRWTimeOut;
            }
            if ((c instanceof SQLIntegrityConstraintViolationException)) {
                return BosErrorCode.sQLDuplicateKey;
            }
            if (c instanceof LimitedSQLException) {
                return ((LimitedSQLException) c).getErrorCode();
            }

            ErrorCode r = opt.apply(c);
            if (r != null) {
                return r;
            }
        }
        return BosErrorCode.sQL;
    }

    private ErrorCode mysqlException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::mysqlException2ErrorCode0);
    }

    /**
     * CJTimeoutException is tested before vendor codes. A throwable that is neither CJException
     * nor SQLException keeps vendor code -1 and matches nothing.
     */
    private ErrorCode mysqlException2ErrorCode0(Throwable throwable) {
        if (throwable instanceof CJTimeoutException) {
            return BosErrorCode.sQLRWTimeOut;
        }

        int vendorCode = -1;
        if (throwable instanceof CJException) {
            CJException cj = (CJException) throwable;
            vendorCode = cj.getVendorCode();
        } else if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            vendorCode = sqlEx.getErrorCode();
        }

        if (vendorCode == 1317 || vendorCode == 1205) {
            return BosErrorCode.sQLRWTimeOut;
        } else if (vendorCode == 1062) {
            return BosErrorCode.sQLDuplicateKey;
        } else if (vendorCode == 1146) {
            return BosErrorCode.sQLTableNotExist;
        }
        return null;
    }

    private ErrorCode oracleException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::oracleException2ErrorCode0);
    }

    /**
     * BatchUpdateException is a SQLException, so it must be tested first. For batches, the ORA-
     * prefix of the message decides. For other SQLExceptions, numeric codes 1013 and 942 decide,
     * while duplicates are still found by message prefix.
     */
    private ErrorCode oracleException2ErrorCode0(Throwable throwable) {

        if (throwable instanceof BatchUpdateException) {
            if (throwable.getMessage().startsWith("ORA-01013")) {
                return BosErrorCode.sQLRWTimeOut;
            } else if (throwable.getMessage().startsWith("ORA-00001")) {
                return BosErrorCode.sQLDuplicateKey;
            }
        } else if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            if (sqlEx.getErrorCode() == 1013) {
                return BosErrorCode.sQLRWTimeOut;
            } else if (throwable.getMessage().startsWith("ORA-00001")) {
                return BosErrorCode.sQLDuplicateKey;
            } else if (sqlEx.getErrorCode() == 942) {
                //oracle, table or view does not exist
                return BosErrorCode.sQLTableNotExist;
            }
        }
        return null;
    }

    private ErrorCode vastbaseException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::vastbaseException2ErrorCode0);
    }

    /**
     * Compares SQLState ignoring case and uses the same mapping as pgException2ErrorCode0.
     */
    private ErrorCode vastbaseException2ErrorCode0(Throwable throwable) {
        if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            if ("57014".equalsIgnoreCase(sqlEx.getSQLState())) {
                return BosErrorCode.sQLRWTimeOut;
            } else if ("23505".equalsIgnoreCase(sqlEx.getSQLState())) {
                return BosErrorCode.sQLDuplicateKey;
            } else if ("42P01".equalsIgnoreCase(sqlEx.getSQLState())) {
                //undefined table
                return BosErrorCode.sQLTableNotExist;
            }

        }
        return null;
    }

    private ErrorCode pgException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::pgException2ErrorCode0);
    }

    private ErrorCode pgException2ErrorCode0(Throwable throwable) {
        if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            if ("57014".equalsIgnoreCase(sqlEx.getSQLState())) {
                return BosErrorCode.sQLRWTimeOut;
            } else if ("23505".equalsIgnoreCase(sqlEx.getSQLState())) {
                return BosErrorCode.sQLDuplicateKey;
            } else if ("42P01".equalsIgnoreCase(sqlEx.getSQLState())) {
                //undefined table
                return BosErrorCode.sQLTableNotExist;
            }

        }
        return null;
    }

    private ErrorCode sqlServerException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::sqlServerException2ErrorCode0);
    }

    private ErrorCode sqlServerException2ErrorCode0(Throwable throwable) {
        if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            // Vendor code 2627 is checked before the broader state 23000; both give
            // sQLDuplicateKey.
            if ("HY008".equalsIgnoreCase(sqlEx.getSQLState())) {
                //query timed out
                return BosErrorCode.sQLRWTimeOut;
            } else if (sqlEx.getErrorCode() == 2627) {
                //violation of PRIMARY KEY constraint, Cannot insert duplicate key in object '<' or unique constraint
                return BosErrorCode.sQLDuplicateKey;
            } else if ("23000".equalsIgnoreCase(sqlEx.getSQLState())) {
                //violation of PRIMARY KEY or unique constraint
                return BosErrorCode.sQLDuplicateKey;
            } else if ("S0002".equalsIgnoreCase(sqlEx.getSQLState())) {
                //xx table does not exist
                return BosErrorCode.sQLTableNotExist;
            }
        }
        return null;
    }

    private ErrorCode dmException2ErrorCode(Throwable cause) {
        return eachThrowable(cause, this::dmException2ErrorCode0);
    }

    private ErrorCode dmException2ErrorCode0(Throwable throwable) {
        if (throwable instanceof SQLException) {
            SQLException sqlEx = (SQLException) throwable;
            // These vendor codes are negative numbers, unlike the other dialects here.
            if (sqlEx.getErrorCode() == -608) {
                return BosErrorCode.sQLRWTimeOut;
            } else if (sqlEx.getErrorCode() == -6602) {
                //UNIQUE CONSTRAINT VIOLATED
                return BosErrorCode.sQLDuplicateKey;
            } else if (sqlEx.getErrorCode() == -2106) {
                //object does not exist
                return BosErrorCode.sQLTableNotExist;
            }
        }
        return null;
    }

    /**
     * The first two checks look only at cause itself; the chain walk happens inside the
     * per-database methods. A database type with no branch here gets sQL without any chain walk.
     */
    private ErrorCode sqlException2ErrorCode(Throwable cause, kd.bos.xdb.datasource.DBType dbType) {
        if (cause instanceof SQLTimeoutException) {
            return BosErrorCode.sQLRWTimeOut;
        }
        if ((cause instanceof SQLIntegrityConstraintViolationException)) {
            return BosErrorCode.sQLDuplicateKey;
        }
        if (dbType == kd.bos.xdb.datasource.DBType.mysql) {
            return mysqlException2ErrorCode(cause);
        }
        if (dbType == kd.bos.xdb.datasource.DBType.oracle) {
            return oracleException2ErrorCode(cause);
        }
        if (dbType == kd.bos.xdb.datasource.DBType.sqlserver) {
            return sqlServerException2ErrorCode(cause);
        }
        if (dbType == kd.bos.xdb.datasource.DBType.postgresql) {
            return pgException2ErrorCode(cause);
        }
        if (dbType == kd.bos.xdb.datasource.DBType.dm) {
            return dmException2ErrorCode(cause);
        }
        if (dbType == kd.bos.xdb.datasource.DBType.vastbase) {
            return vastbaseException2ErrorCode(cause);
        }

        return BosErrorCode.sQL;
    }

    /**
     * Each builder holds one instance and build returns that same object, so setters called after
     * build still change it.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    static class Builder {
        private ExceptionWrapper wrapper = new ExceptionWrapper();

        public Builder setConn(DelegateConnection conn) {
            wrapper.conn = conn;
            return this;
        }

        public Builder setCause(Throwable cause) {
            wrapper.cause = cause;
            return this;
        }

        public Builder setSql(String sql) {
            wrapper.sql = sql;
            return this;
        }

        public Builder setParams(Object[] params) {
            wrapper.params = params;
            return this;
        }

        public Builder setLogWithParameter(boolean logWithParameter) {
            wrapper.logWithParameter = logWithParameter;
            return this;
        }

        public Builder setErrorLogWithConnection(boolean errorLogWithConnection) {
            wrapper.errorLogWithConnection = errorLogWithConnection;
            return this;
        }

        public Builder setThrowWithConnectionLifeCycle(boolean throwWithConnectionLifeCycle) {
            wrapper.throwWithConnectionLifeCycle = throwWithConnectionLifeCycle;
            return this;
        }

        public Builder setShowExceptionMode(ShowExceptionMode mode) {
            wrapper.showExceptionMode = mode;
            return this;
        }

        public ExceptionWrapper build() {
            return wrapper;
        }
    }


    enum ShowExceptionMode {
        SAFE,
        STRICT,
        DEBUG
    }


}
