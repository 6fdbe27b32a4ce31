package kd.bos.algo.dataset;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

    private RowFactory() {
    }

    /**
     * Reads the current row of the result set. Column i + 1 gives field i, converted to the
     * field's type; a Clob is read into a String.
     */
    public static Row createRow(RowMeta rowMeta, ResultSet rs) throws SQLException {
        int n = rowMeta.getFieldCount();
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            Object value = rs.getObject(i + 1);
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            }
            values[i] = AbstractRow.convert(value, rowMeta.getField(i).getDataType());
        }
        return new ArrayRow(values);
    }
}
