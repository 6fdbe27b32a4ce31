/*
 * Stand-in for the sharding engine: the parameter binder of a database type.
 */
package kd.bos.xdb.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.datasource.DBType;

/**
 * Binds as ParameterSetter does, for every database type.
 */
public class ParameterFiller {

    public void set(PreparedStatement ps, Object value, int index) throws SQLException {
        ParameterSetter.set(ps, value, index);
    }

    public void set(PreparedStatement ps, Object value, int index, int sqlType) throws SQLException {
        ParameterSetter.set(ps, value, index, sqlType);
    }

    public void fillBatch(DBType dbType, boolean clearBatch, PreparedStatement ps, List<Object[]> paramsList)
            throws SQLException {
        ParameterSetter.fillBatch(clearBatch, ps, paramsList);
    }
}
