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
    private final Statement statement;

    public PreparedStatementProxy(PreparedStatement delegate) {
        this.statement = delegate;
    }

    protected PreparedStatementProxy(Statement delegate) {
        this.statement = delegate;
    }

    private PreparedStatement ps() {
        return (PreparedStatement) statement;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return ps().executeQuery();
    }

    @Override
    public int executeUpdate() throws SQLException {
        return ps().executeUpdate();
    }

    @Override
    public void setNull(int p0, int p1) throws SQLException {
        ps().setNull(p0, p1);
    }

    @Override
    public void setBoolean(int p0, boolean p1) throws SQLException {
        ps().setBoolean(p0, p1);
    }

    @Override
    public void setByte(int p0, byte p1) throws SQLException {
        ps().setByte(p0, p1);
    }

    @Override
    public void setShort(int p0, short p1) throws SQLException {
        ps().setShort(p0, p1);
    }

    @Override
    public void setInt(int p0, int p1) throws SQLException {
        ps().setInt(p0, p1);
    }

    @Override
    public void setLong(int p0, long p1) throws SQLException {
        ps().setLong(p0, p1);
    }

    @Override
    public void setFloat(int p0, float p1) throws SQLException {
        ps().setFloat(p0, p1);
    }

    @Override
    public void setDouble(int p0, double p1) throws SQLException {
        ps().setDouble(p0, p1);
    }

    @Override
    public void setBigDecimal(int p0, BigDecimal p1) throws SQLException {
        ps().setBigDecimal(p0, p1);
    }

    @Override
    public void setString(int p0, String p1) throws SQLException {
        ps().setString(p0, p1);
    }

    @Override
    public void setBytes(int p0, byte[] p1) throws SQLException {
        ps().setBytes(p0, p1);
    }

    @Override
    public void setDate(int p0, Date p1) throws SQLException {
        ps().setDate(p0, p1);
    }

    @Override
    public void setTime(int p0, Time p1) throws SQLException {
        ps().setTime(p0, p1);
    }

    @Override
    public void setTimestamp(int p0, Timestamp p1) throws SQLException {
        ps().setTimestamp(p0, p1);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        ps().setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
        ps().setUnicodeStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        ps().setBinaryStream(p0, p1, p2);
    }

    @Override
    public void clearParameters() throws SQLException {
        ps().clearParameters();
    }

    @Override
    public void setObject(int p0, Object p1, int p2) throws SQLException {
        ps().setObject(p0, p1, p2);
    }

    @Override
    public void setObject(int p0, Object p1) throws SQLException {
        ps().setObject(p0, p1);
    }

    @Override
    public boolean execute() throws SQLException {
        return ps().execute();
    }

    @Override
    public void addBatch() throws SQLException {
        ps().addBatch();
    }

    @Override
    public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        ps().setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setRef(int p0, Ref p1) throws SQLException {
        ps().setRef(p0, p1);
    }

    @Override
    public void setBlob(int p0, Blob p1) throws SQLException {
        ps().setBlob(p0, p1);
    }

    @Override
    public void setClob(int p0, Clob p1) throws SQLException {
        ps().setClob(p0, p1);
    }

    @Override
    public void setArray(int p0, Array p1) throws SQLException {
        ps().setArray(p0, p1);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return ps().getMetaData();
    }

    @Override
    public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
        ps().setDate(p0, p1, p2);
    }

    @Override
    public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
        ps().setTime(p0, p1, p2);
    }

    @Override
    public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
        ps().setTimestamp(p0, p1, p2);
    }

    @Override
    public void setNull(int p0, int p1, String p2) throws SQLException {
        ps().setNull(p0, p1, p2);
    }

    @Override
    public void setURL(int p0, URL p1) throws SQLException {
        ps().setURL(p0, p1);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return ps().getParameterMetaData();
    }

    @Override
    public void setRowId(int p0, RowId p1) throws SQLException {
        ps().setRowId(p0, p1);
    }

    @Override
    public void setNString(int p0, String p1) throws SQLException {
        ps().setNString(p0, p1);
    }

    @Override
    public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        ps().setNCharacterStream(p0, p1, p2);
    }

    @Override
    public void setNClob(int p0, NClob p1) throws SQLException {
        ps().setNClob(p0, p1);
    }

    @Override
    public void setClob(int p0, Reader p1, long p2) throws SQLException {
        ps().setClob(p0, p1, p2);
    }

    @Override
    public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
        ps().setBlob(p0, p1, p2);
    }

    @Override
    public void setNClob(int p0, Reader p1, long p2) throws SQLException {
        ps().setNClob(p0, p1, p2);
    }

    @Override
    public void setSQLXML(int p0, SQLXML p1) throws SQLException {
        ps().setSQLXML(p0, p1);
    }

    @Override
    public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
        ps().setObject(p0, p1, p2, p3);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        ps().setAsciiStream(p0, p1, p2);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        ps().setBinaryStream(p0, p1, p2);
    }

    @Override
    public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        ps().setCharacterStream(p0, p1, p2);
    }

    @Override
    public void setAsciiStream(int p0, InputStream p1) throws SQLException {
        ps().setAsciiStream(p0, p1);
    }

    @Override
    public void setBinaryStream(int p0, InputStream p1) throws SQLException {
        ps().setBinaryStream(p0, p1);
    }

    @Override
    public void setCharacterStream(int p0, Reader p1) throws SQLException {
        ps().setCharacterStream(p0, p1);
    }

    @Override
    public void setNCharacterStream(int p0, Reader p1) throws SQLException {
        ps().setNCharacterStream(p0, p1);
    }

    @Override
    public void setClob(int p0, Reader p1) throws SQLException {
        ps().setClob(p0, p1);
    }

    @Override
    public void setBlob(int p0, InputStream p1) throws SQLException {
        ps().setBlob(p0, p1);
    }

    @Override
    public void setNClob(int p0, Reader p1) throws SQLException {
        ps().setNClob(p0, p1);
    }

    @Override
    public ResultSet executeQuery(String p0) throws SQLException {
        return statement.executeQuery(p0);
    }

    @Override
    public int executeUpdate(String p0) throws SQLException {
        return statement.executeUpdate(p0);
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return statement.getMaxFieldSize();
    }

    @Override
    public void setMaxFieldSize(int p0) throws SQLException {
        statement.setMaxFieldSize(p0);
    }

    @Override
    public int getMaxRows() throws SQLException {
        return statement.getMaxRows();
    }

    @Override
    public void setMaxRows(int p0) throws SQLException {
        statement.setMaxRows(p0);
    }

    @Override
    public void setEscapeProcessing(boolean p0) throws SQLException {
        statement.setEscapeProcessing(p0);
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return statement.getQueryTimeout();
    }

    @Override
    public void setQueryTimeout(int p0) throws SQLException {
        statement.setQueryTimeout(p0);
    }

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
    public void setCursorName(String p0) throws SQLException {
        statement.setCursorName(p0);
    }

    @Override
    public boolean execute(String p0) throws SQLException {
        return statement.execute(p0);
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
    public void setFetchDirection(int p0) throws SQLException {
        statement.setFetchDirection(p0);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    @Override
    public void setFetchSize(int p0) throws SQLException {
        statement.setFetchSize(p0);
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
    public void addBatch(String p0) throws SQLException {
        statement.addBatch(p0);
    }

    @Override
    public void clearBatch() throws SQLException {
        statement.clearBatch();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        return statement.executeBatch();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return statement.getConnection();
    }

    @Override
    public boolean getMoreResults(int p0) throws SQLException {
        return statement.getMoreResults(p0);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        return statement.getGeneratedKeys();
    }

    @Override
    public int executeUpdate(String p0, int p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0, int[] p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public int executeUpdate(String p0, String[] p1) throws SQLException {
        return statement.executeUpdate(p0, p1);
    }

    @Override
    public boolean execute(String p0, int p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, int[] p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public boolean execute(String p0, String[] p1) throws SQLException {
        return statement.execute(p0, p1);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        return statement.getResultSetHoldability();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }

    @Override
    public void setPoolable(boolean p0) throws SQLException {
        statement.setPoolable(p0);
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

    @Override
    public <T> T unwrap(Class<T> p0) throws SQLException {
        return statement.unwrap(p0);
    }

    @Override
    public boolean isWrapperFor(Class<?> p0) throws SQLException {
        return statement.isWrapperFor(p0);
    }
}
