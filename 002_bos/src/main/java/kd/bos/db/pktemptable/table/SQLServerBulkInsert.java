/*
 * Loads temp-table values into SQL Server with the driver's bulk copy API. insert wraps the values
 * in a SQLServerBulkInsertRecord, which converts them and builds every row in memory up front,
 * then streams it into the table named by the temp table. The record describes FID, an optional
 * FPKID and FVERSION by 1-based column ordinal. It hands rows to the bulk copy through next and
 * getRowData.
 */
package kd.bos.db.pktemptable.table;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.id.ID;

/**
 * 临时表插入
 *
 */
public class SQLServerBulkInsert {

    private final SQLServerConnection conn;
    private final InnerPKTempTable table;
    private final Collection<?> noNullValueSet;
    private final int version;

    public SQLServerBulkInsert(SQLServerConnection conn, InnerPKTempTable table, Collection<?> noNullValueSet, int version) {
        this.conn = conn;
        this.table = table;
        this.noNullValueSet = noNullValueSet;
        this.version = version;
    }

    /**
     * Column metadata comes from the table's type and the configured primary-key setting, so the
     * destination table must have matching FID, FPKID and FVERSION columns.
     */
    public void insert() throws SQLServerException {
        SQLServerBulkInsertRecord bulk = new SQLServerBulkInsertRecord(noNullValueSet, version, table.getType());
        SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(conn);
        bulkCopy.setDestinationTableName(table.getName());
        bulkCopy.writeToServer(bulk);
    }


    public static class SQLServerBulkInsertRecord implements ISQLServerBulkRecord {
        /**
         * Keyed by 1-based column ordinal, in the same order the row arrays hold their values.
         */
        private Map<Integer, ColumnMetadata> columnMetadata;
        /**
         * Starts at -1 so the first call to next moves to row 0; getRowData refuses to run before
         * that.
         */
        private int position = -1;
        private final List<Object[]> data;
        private Object[] current;

        public SQLServerBulkInsertRecord(Collection<?> noNullValueSet, final int version, PKTempTableType type) {
            columnMetadata = new HashMap<>();
            data = new ArrayList<>(noNullValueSet.size());
            boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();

            // FID's SQL type follows the table type: STRING maps to NVARCHAR(32), LONG to BIGINT,
            // and BIG_STRING to NVARCHAR of the configured big-string length. Any other type fails
            // before a single row is built.
            switch (type) {
                case STRING:
                    columnMetadata.put(1, new ColumnMetadata("FID", Types.NVARCHAR, 32, 0));
                    break;
                case LONG:
                    columnMetadata.put(1, new ColumnMetadata("FID", Types.BIGINT, 0, 0));
                    break;
                case BIG_STRING:
                    columnMetadata.put(1, new ColumnMetadata("FID", Types.NVARCHAR, PKTempTableConfig.getBigStringLength(), 0));
                    break;
                default:
                    throw new PKTempTableException("Unknown pkTempTable type:" + type);
            }
            if (tableWithPk) {
                columnMetadata.put(2, new ColumnMetadata("FPKID", Types.BIGINT, 0, 0));
            }
            // FVERSION takes ordinal 3 after FPKID, or ordinal 2 without it, matching the array
            // layout built below.
            columnMetadata.put(tableWithPk ? 3 : 2, new ColumnMetadata("FVERSION", Types.INTEGER, 0, 0));

            Object v;
            for (Object value : noNullValueSet) {
                // LONG 类型统一转为 Long, 其他类型统一转为 String
                if (type == PKTempTableType.LONG && !(value instanceof Long)){
                    if (value instanceof Number){
                        v = ((Number)value).longValue();
                    }else{
                        v = Long.parseLong(value.toString());
                    }
                } else if (type != PKTempTableType.LONG && !(value instanceof String)) {
                    v = value.toString();
                } else {
                    v = value;
                }
                // Every row gets its own generated FPKID, so duplicate values still get distinct
                // FPKID values.
                if (tableWithPk) {
                    data.add(new Object[]{v, ID.genLongId(), version});
                } else {
                    data.add(new Object[]{v, version});
                }
            }
        }

        @Override
        public Set<Integer> getColumnOrdinals() {
            return columnMetadata.keySet();
        }

        @Override
        public String getColumnName(int i) {
            return columnMetadata.get(i).columnName;
        }

        @Override
        public int getColumnType(int i) {
            return columnMetadata.get(i).columnType;
        }

        @Override
        public int getPrecision(int i) {
            return columnMetadata.get(i).precision;
        }

        @Override
        public int getScale(int i) {
            return columnMetadata.get(i).scale;
        }

        /**
         * No column is filled by the server; FPKID values come from ID.genLongId in the
         * constructor.
         */
        @Override
        public boolean isAutoIncrement(int i) {
            return false;
        }

        /**
         * Metadata is fixed in the constructor, so every method here that would add columns or set
         * date and time formats throws PKTempTableException.
         */
        @Override
        public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale, DateTimeFormatter dateTimeFormatter) throws SQLServerException {
            throw new PKTempTableException("Unsupported method addColumnMetadata.");
        }

        @Override
        public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale) throws SQLServerException {
            throw new PKTempTableException("Unsupported method addColumnMetadata.");
        }

        @Override
        public void setTimestampWithTimezoneFormat(String dateTimeFormat) {
            throw new PKTempTableException("Unsupported method setTimestampWithTimezoneFormat.");
        }

        @Override
        public void setTimestampWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
            throw new PKTempTableException("Unsupported method setTimestampWithTimezoneFormat.");
        }

        @Override
        public void setTimeWithTimezoneFormat(String timeFormat) {
            throw new PKTempTableException("Unsupported method setTimeWithTimezoneFormat.");
        }

        @Override
        public void setTimeWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
            throw new PKTempTableException("Unsupported method setTimeWithTimezoneFormat.");
        }

        @Override
        public DateTimeFormatter getColumnDateTimeFormatter(int i) {
            throw new PKTempTableException("Unsupported method getColumnDateTimeFormatter.");
        }

        /**
         * Returns the row chosen by the latest call to next. After next has returned false,
         * current still holds the last row.
         */
        @Override
        public Object[] getRowData() {
            if (position < 0) {
                throw new PKTempTableException("Before getRowData should call next.");
            }
            return current;
        }

        /**
         * Advances one row and returns false once position passes the last row. The constructor
         * adds only non-null arrays, so every call before the end returns true.
         */
        @Override
        public boolean next() {
            position++;
            if (position >= data.size()) {
                return false;
            }

            current = data.get(position);
            return current != null;
        }
    }

    /**
     * Immutable column description. Precision carries the NVARCHAR length and is 0 for the numeric
     * columns, and scale is 0 in every use here.
     */
    private static class ColumnMetadata {
        public final String columnName;
        public final int columnType;
        public final int precision;
        public final int scale;

        public ColumnMetadata(String columnName, int columnType, int precision, int scale) {
            this.columnName = columnName;
            this.columnType = columnType;
            this.precision = precision;
            this.scale = scale;
        }
    }

}
