/*
 * Binds typed parameters to a wrapped JDBC PreparedStatement for the PreparedBatch interface. Each
 * setter takes a zero-based index and passes index + 1, since JDBC parameters start at 1. A
 * SQLException is turned into a new one whose message names the index and value but keeps the SQL
 * state, vendor code and cause, and the setter throws whatever
 * SecureExceptionUtil.wrapSQLException returns. This class only binds: it never calls addBatch,
 * execute or close on the statement.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import kd.bos.exception.SecureExceptionUtil;

abstract class DefaultPreparedBatch implements PreparedBatch {

    /**
     * Set once in the constructor and handed out by getPreparedStatement(), so callers and the
     * setters work on the same statement.
     */
    private PreparedStatement ps;

    public DefaultPreparedBatch(PreparedStatement ps) {
        this.ps = ps;
    }

    public PreparedStatement getPreparedStatement() {
        return ps;
    }

    /**
     * sqlType is a java.sql.Types code passed through unchanged; the error message carries only
     * the index, as there is no value.
     */
    @Override
    public void setNull(int index, int sqlType) {
        try {
            this.ps.setNull(index + 1, sqlType);
        } catch (SQLException e) {
            String msg = "PreparedBatch set null param error, index:" + index + "." + e.getMessage();
            // The rebuilt exception reports the caller's zero-based index, e.g. index:0 for a
            // failure on JDBC parameter 1, followed by the driver's own message.
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setBoolean(int index, boolean param) {
        try {
            this.ps.setBoolean(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set boolean param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }

    }

    @Override
    public void setShort(int index, short param) {
        try {
            this.ps.setShort(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set short param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setInt(int index, int param) {
        try {
            this.ps.setInt(index + 1, param);
        } catch (SQLException e) {
            String msg = "PreparedBatch set int param error, index:" + index + " param:" + param + "." + e.getMessage();
            // Example: setInt(2, 7) binds the third placeholder and on failure reports index:2
            // param:7.
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setLong(int index, long param) {
        try {
            // Bound with setLong, so values beyond int range, such as 3000000000, keep their full
            // width.
            this.ps.setLong(index + 1, param);
        } catch (SQLException e) {
            String msg = "PreparedBatch set long param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setFloat(int index, float param) {
        try {
            this.ps.setFloat(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set float param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setDouble(int index, double param) {
        try {
            this.ps.setDouble(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set double param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setBigDecimal(int index, BigDecimal param) {
        try {
            // A null param is passed to the driver unchanged and shows as null in an error
            // message.
            this.ps.setBigDecimal(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set BigDecimal param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setString(int index, String param) {
        try {
            // The full string value is copied into the error message, so a long parameter makes a
            // long message.
            this.ps.setString(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set string param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setNString(int index, String param) {
        try {
            // Uses the JDBC call for national character strings; it is otherwise the same as
            // setString.
            this.ps.setNString(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set NString param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setDate(int index, Date param) {
        try {
            // Takes java.sql.Date, as imported here, not java.util.Date, so a java.util.Date must
            // be converted before the call.
            this.ps.setDate(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set date param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setTime(int index, Time param) {
        try {
            this.ps.setTime(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set time param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

    @Override
    public void setTimestamp(int index, Timestamp param) {
        try {
            // The message embeds the value's toString() text next to the index.
            this.ps.setTimestamp(index + 1, param);
        } catch (SQLException e) {
            String msg =
                "PreparedBatch set timestamp param error, index:" + index + " param:" + param + "." + e.getMessage();
            throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e.getSQLState(), e.getErrorCode(), e));
        }
    }

}
