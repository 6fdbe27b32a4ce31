/*
 * Batched prepared-statement contract: callers set parameters by index, add each parameter set
 * with addBatch, and run them with executeBatch.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public interface PreparedBatch extends AutoCloseable
{
    void setParams(Object[] params);
    void setParam(int idx, Object param);

    void setNull(int idx, int sqlType);
    void setBoolean(int idx, boolean x);
    void setShort(int idx, short x);
    void setInt(int idx, int x);
    void setLong(int idx, long x);
    void setFloat(int idx, float x);

    void setDouble(int idx, double x);
    void setBigDecimal(int idx, BigDecimal x);
    void setString(int idx, String x);
    void setNString(int idx, String x);
    void setDate(int idx, Date x);

    void setTime(int idx, Time x);
    void setTimestamp(int idx, Timestamp x);
    void addBatch();
    int[] executeBatch();
    void commitCurrent();
    /**
     * Declared without throws, so try-with-resources on a PreparedBatch needs no catch for checked
     * exceptions.
     */
    void close();
}
