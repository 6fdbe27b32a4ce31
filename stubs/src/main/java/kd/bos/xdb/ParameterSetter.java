/*
 * Stand-in for the sharding engine: binding JDBC parameters.
 */
package kd.bos.xdb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import kd.bos.xdb.ext.SelfSetParameter;

/**
 * A SelfSetParameter sets itself; a java.util.Date that is not a java.sql type is bound as a Timestamp, a Character
 * as a String; anything else goes to setObject. Null is bound with setNull.
 */
public final class ParameterSetter {

    private ParameterSetter() {
    }

    public static void set(PreparedStatement ps, Object value, int index) throws SQLException {
        set(ps, value, index, Types.OTHER);
    }

    /**
     * @param sqlType a java.sql.Types code; it only types a null (Types.OTHER: untyped null)
     */
    public static void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType == Types.OTHER ? Types.NULL : sqlType);
        } else if (value instanceof SelfSetParameter) {
            ((SelfSetParameter) value).setValue(ps, index);
        } else if (value.getClass() == java.util.Date.class) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Character) {
            ps.setString(index, value.toString());
        } else {
            ps.setObject(index, value);
        }
    }

    /**
     * Binds each row and adds it to the statement's batch.
     *
     * @param clearBatch whether to clear the statement's batch first
     */
    public static void fillBatch(boolean clearBatch, PreparedStatement ps, List<Object[]> paramsList)
            throws SQLException {
        if (clearBatch) {
            ps.clearBatch();
        }
        for (Object[] params : paramsList) {
            for (int i = 0; i < params.length; i++) {
                set(ps, params[i], i + 1);
            }
            ps.addBatch();
        }
    }
}
