/*
 * Forwards the whole JDBC statement interface, method for method, to a single wrapped object, so a
 * subclass overrides only the calls it needs to intercept and inherits plain pass-through for the
 * rest. Calls that exist only on PreparedStatement, such as the parameter setters, the no-argument
 * execute methods and addBatch(), reach the delegate through the ps() cast. Calls declared on
 * Statement use the field directly. The wrapped statement is the only state, and no method here
 * catches, converts or reorders anything.
 */
package kd.bos.util.jdbcproxy;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A {@link PreparedStatement} that hands every call to the statement it wraps; subclasses override what they change.
 * A subclass may wrap a plain {@link Statement}, on which only the methods of {@link Statement} can be called.
 */
public class PreparedStatementProxy implements PreparedStatement {
    /**
     * Declared as Statement so that one field serves both constructors; it is final, so a proxy
     * never changes its target after construction.
     */
    private final Statement statement;

    /**
     * Wraps a prepared statement, so every method of the class can be used. The reference is
     * stored without a null check, so a null delegate only shows up later, as a
     * NullPointerException at the first forwarded call.
     */
    public PreparedStatementProxy(PreparedStatement delegate) {
        this.statement = delegate;
    }

    /**
     * Reachable only from subclasses and this package. Over a plain Statement, every method routed
     * through ps() throws ClassCastException, while the Statement methods further down still work.
     */
    protected PreparedStatementProxy(Statement delegate) {
        this.statement = delegate;
    }

    /**
     * Casts on each call instead of holding a second typed field, which is what lets the
     * Statement-only constructor exist. A failed cast is a ClassCastException, not an
     * SQLException, so callers that catch only SQLException will not see it.
     */
    private PreparedStatement ps() {
        return (PreparedStatement) statement;
    }

    /**
     * Runs the SQL fixed when the wrapped statement was prepared, with the parameter values set so
     * far; the result set is the driver's own, unwrapped.
     */
    @Override
    public ResultSet executeQuery() throws SQLException {
        return ps().executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        return ps().executeUpdate();
    }

    /**
     * Parameter indexes follow JDBC and start at 1 for the first placeholder. Here and in every
     * setter below they are passed on unchecked, so a bad index fails inside the driver with its
     * SQLException.
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        ps().setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        ps().setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        ps().setByte(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        ps().setShort(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        ps().setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        ps().setLong(parameterIndex, x);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        ps().setFloat(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        ps().setDouble(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        ps().setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        ps().setString(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        ps().setBytes(parameterIndex, x);
    }

    /**
     * Without a Calendar the driver converts using the JVM's default time zone; the Calendar
     * overloads further down pass the caller's zone through instead.
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        ps().setDate(parameterIndex, x);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        ps().setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        ps().setTimestamp(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        ps().setAsciiStream(parameterIndex, x, length);
    }

    /**
     * Forwarded even though JDBC marks this method deprecated; whether it works depends on the
     * driver.
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        ps().setUnicodeStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        ps().setBinaryStream(parameterIndex, x, length);
    }

    /**
     * Clears the values inside the wrapped statement. The proxy keeps no copy, so a subclass that
     * records parameters has to override this too to stay in step.
     */
    @Override
    public void clearParameters() throws SQLException {
        ps().clearParameters();
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        ps().setObject(parameterIndex, x, targetSqlType);
    }

    /**
     * The driver chooses the SQL type from the Java class of x; the proxy does no conversion.
     */
    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        ps().setObject(parameterIndex, x);
    }

    /**
     * Returns true when the first result is a result set and false for an update count or no
     * result, exactly as the delegate reports it.
     */
    @Override
    public boolean execute() throws SQLException {
        return ps().execute();
    }

    /**
     * Queues the current parameter values in the delegate. The later executeBatch() is a Statement
     * method and so goes through the field, but it reaches the same batch.
     */
    @Override
    public void addBatch() throws SQLException {
        ps().addBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        ps().setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        ps().setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        ps().setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        ps().setClob(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        ps().setArray(parameterIndex, x);
    }

    /**
     * JDBC allows null here when the driver cannot describe the columns before execution; a null
     * is passed through unchanged.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return ps().getMetaData();
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        ps().setDate(parameterIndex, x, cal);
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        ps().setTime(parameterIndex, x, cal);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        ps().setTimestamp(parameterIndex, x, cal);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        ps().setNull(parameterIndex, sqlType, typeName);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        ps().setURL(parameterIndex, x);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ps().getParameterMetaData();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        ps().setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        ps().setNString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        ps().setNCharacterStream(parameterIndex, value, length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        ps().setNClob(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        ps().setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        ps().setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        ps().setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        ps().setSQLXML(parameterIndex, xmlObject);
    }

    /**
     * Uses scaleOrLength as JDBC defines it: the digits after the point for DECIMAL or NUMERIC
     * targets, the data length for stream and reader values, and ignored for other types.
     */
    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        ps().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        ps().setAsciiStream(parameterIndex, x, length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        ps().setBinaryStream(parameterIndex, x, length);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        ps().setCharacterStream(parameterIndex, reader, length);
    }

    /**
     * The length-less stream setters let the driver read to the end of the stream, so the caller
     * must keep the stream open until the statement executes.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        ps().setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        ps().setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        ps().setCharacterStream(parameterIndex, reader);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        ps().setNCharacterStream(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        ps().setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        ps().setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        ps().setNClob(parameterIndex, reader);
    }

    /**
     * Uses the field, not ps(), so it also works over a plain Statement. JDBC has the SQL-string
     * execute methods throw SQLException when they are called on a real PreparedStatement, so over
     * one of those these calls fail in the driver.
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return statement.executeUpdate(sql);
    }

    /**
     * Closes only the wrapped statement, which under JDBC also closes its current result set. This
     * class does not close the connection, so a subclass that owns one must override close().
     */
    @Override
    public void close() throws SQLException {
        statement.close();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return statement.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        statement.setMaxFieldSize(max);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return statement.getMaxRows();
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        statement.setMaxRows(max);
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        statement.setEscapeProcessing(enable);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return statement.getQueryTimeout();
    }

    /**
     * Takes seconds, with zero meaning no limit. The value is set on the delegate, so the last
     * value set by anyone holding the delegate wins.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        statement.setQueryTimeout(seconds);
    }

    /**
     * Meant to be called from another thread while a statement runs; the proxy adds no locking, so
     * the thread rules are the driver's.
     */
    @Override
    public void cancel() throws SQLException {
        statement.cancel();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        statement.clearWarnings();
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        statement.setCursorName(name);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return statement.execute(sql);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        return statement.getResultSet();
    }

    @Override
    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return statement.getMoreResults();
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        statement.setFetchDirection(direction);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    /**
     * A hint to the driver only; zero lets the driver pick its own size.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    @Override
    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return statement.getResultSetConcurrency();
    }

    @Override
    public int getResultSetType() throws SQLException {
        return statement.getResultSetType();
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        statement.addBatch(sql);
    }

    @Override
    public void clearBatch() throws SQLException {
        statement.clearBatch();
    }

    /**
     * Runs everything queued on the delegate, whether it was added with addBatch() or
     * addBatch(String). The array holds one update count per queued command, in order.
     */
    @Override
    public int[] executeBatch() throws SQLException {
        return statement.executeBatch();
    }

    /**
     * Returns the connection the delegate reports; this class neither wraps nor tracks it.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return statement.getConnection();
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        return statement.getMoreResults(current);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return statement.getGeneratedKeys();
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return statement.executeUpdate(sql, autoGeneratedKeys);
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return statement.executeUpdate(sql, columnIndexes);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return statement.executeUpdate(sql, columnNames);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return statement.execute(sql, autoGeneratedKeys);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return statement.execute(sql, columnIndexes);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return statement.execute(sql, columnNames);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return statement.getResultSetHoldability();
    }

    /**
     * Reports the delegate's state, which matches close() above because both forward; a subclass
     * that overrides only one of them can make them disagree.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }

    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        statement.setPoolable(poolable);
    }

    @Override
    public boolean isPoolable() throws SQLException {
        return statement.isPoolable();
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        statement.closeOnCompletion();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return statement.isCloseOnCompletion();
    }

    /**
     * Delegated, so unwrap(PreparedStatement.class) comes from the driver's object rather than
     * returning this proxy. isWrapperFor below is likewise answered by the delegate, even when
     * asked about this proxy's own class.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return statement.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return statement.isWrapperFor(iface);
    }
}
