package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;

/**
 * A row whose values are held in an array in field order.
 */
public abstract class AbstractRow implements Row {

    public abstract Object[] values();

    /**
     * A row that no longer depends on the source it was read from.
     */
    public abstract AbstractRow persist();

    @Override
    public String getString(int index) {
        return (String) convert(values()[index], DataType.StringType);
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) convert(values()[index], DataType.IntegerType);
    }

    @Override
    public Long getLong(int index) {
        return (Long) convert(values()[index], DataType.LongType);
    }

    /**
     * Brings a number or date to the Java class of the type. Other values are returned as given.
     */
    static Object convert(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (type == DataType.StringType) {
            return value.toString();
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == DataType.IntegerType) {
                return Integer.valueOf(n.intValue());
            }
            if (type == DataType.LongType) {
                return Long.valueOf(n.longValue());
            }
            if (type == DataType.DoubleType) {
                return Double.valueOf(n.doubleValue());
            }
            if (type == DataType.BigDecimalType) {
                return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
            }
            if (type == DataType.BooleanType) {
                return Boolean.valueOf(n.intValue() != 0);
            }
        }
        if (type == DataType.TimestampType && value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }
}
