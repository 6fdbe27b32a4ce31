/*
 * Maps a SQLException to a KDException with the SQLException as cause and its message as the
 * argument. The caller chooses which classifying code fits.
 */
package kd.bos.exception;

import java.sql.SQLException;

/**
 * Wraps SQL errors into {@link KDException}s with the code that classifies them.
 */
public class SecureExceptionUtil {
    public static KDException wrapSQLException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQL, e);
    }

    /**
     * Every specific wrapper goes through here, and e.getMessage() fills the code's %s template.
     */
    public static KDException wrapSQLException(ErrorCode errorCode, SQLException e) {
        return new KDException(e, errorCode, e.getMessage());
    }

    public static KDException wrapSQLTimeoutException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQLRWTimeOut, e);
    }

    public static KDException wrapDuplicateKeyException(SQLException e) {
        return wrapSQLException(BosErrorCode.sQLDuplicateKey, e);
    }

    public static KDException wrapExceedShardingTbQueryLimitException(SQLException e) {
        return wrapSQLException(XDBErrorCode.exceedShardingTableQueryLimit, e);
    }
}
