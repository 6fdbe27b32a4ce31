/*
 * Bulk-copies a non-empty collection of primary-key values into a single column of a SQL Server
 * temp table, using the driver's bulk copy API. The constructor picks the column kind from the
 * first value alone. insert() wraps all values in an in-memory record source and streams it to the
 * named table. The nested record class gives the driver one single-column row per value; the
 * driver calls next() before each getRowData(). The connection is unwrapped to the driver's own
 * type, so it must come from the SQL Server JDBC driver.
 */
package kd.bos.db.temptable.pk;

import com.microsoft.sqlserver.jdbc.ISQLServerBulkRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerConnection;
import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.TX;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerBulkInsert {

	private static final Logger log = LoggerFactory.getLogger(SQLServerBulkInsert.class);

	private final Connection conn;

	private final Collection<?> noNullValueSet;

	private final DBRoute route;

	private final PKTempTableType tableType;

	private final String tableName;

	/**
	 * The collection must not be empty, since the first value is read with iterator().next(). A
	 * null first value, or one that is neither Number nor String, throws. Only that first value
	 * decides the type: 42L gives PK_LONG, a 20-character string gives PK_STRING and a
	 * 40-character one gives PK_BIGSTRING, whatever the later values are.
	 */
	public SQLServerBulkInsert(Connection conn, String tableName, Collection<?> noNullValueSet, DBRoute route) {
		this.conn = conn;
		this.noNullValueSet = noNullValueSet;
		this.route = route;
		this.tableName = tableName;
		Object first = noNullValueSet.iterator().next();
		if (first instanceof Number) {
			tableType = PKTempTableType.PK_LONG;
		} else if (first instanceof String) {
			if (((String) first).length() <= 32) {
				tableType = PKTempTableType.PK_STRING;
			} else {
				tableType = PKTempTableType.PK_BIGSTRING;
			}
		} else {
			throw new RuntimeException("Unknown value type:" + first.getClass().getName());
		}
	}

	/**
	 * All rows are built before the bulk copy opens. Try-with-resources closes the copy object
	 * even if writeToServer throws, and the elapsed time is logged only on success.
	 */
	public void insert() throws SQLException {
		long startTimestamp = System.currentTimeMillis();
		TX.__setRouteForceMaster(route.getRouteKey());
		SQLServerBulkArrayRecord bulk = new SQLServerBulkArrayRecord(noNullValueSet, tableType);
		// SQLServerBulkCopy takes the driver's own connection type, so the given connection is
		// unwrapped to it.
		Connection realConn = conn.unwrap(SQLServerConnection.class);
		try (SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(realConn)) {
			bulkCopy.setDestinationTableName(tableName);
			bulkCopy.writeToServer(bulk);
		}
		log.info("/* BULK_INSERT_LOG:{} COST {}ms */BULK INSERT FROM {}", noNullValueSet.size(),
				System.currentTimeMillis() - startTimestamp, tableName);
	}

	/**
	 * Read-only ISQLServerBulkRecord over a prebuilt list, with a single column at ordinal 1 named
	 * FID. The methods that add metadata or set date/time formats throw.
	 */
	private static class SQLServerBulkArrayRecord implements ISQLServerBulkRecord {

		private Map<Integer, ColumnMetadata> columnMetadata = new HashMap<Integer, ColumnMetadata>();

		/**
		 * Index of the current row; it stays -1 until next() is first called.
		 */
		private int position = -1;

		private final List<Object[]> data;

		private Object[] current;

		/**
		 * Converts each value to the column's Java type up front. For PK_LONG, Integer 7 becomes
		 * 7L and "12" becomes 12L through Long.parseLong, which throws on non-numeric text. For
		 * the string types, non-String values become their toString(), so 7 becomes "7".
		 */
		public SQLServerBulkArrayRecord(Collection<?> noNullValueSet, PKTempTableType type) {
			data = new ArrayList<>(noNullValueSet.size());
			switch (type) {
			case PK_STRING:
				// NVARCHAR(32) matches the 32-character cut-off used to choose PK_STRING.
				columnMetadata.put(1, new ColumnMetadata("FID", Types.NVARCHAR, 32, 0));
				break;
			case PK_LONG:
				columnMetadata.put(1, new ColumnMetadata("FID", Types.BIGINT, 0, 0));
				break;
			case PK_BIGSTRING:
				columnMetadata.put(1, new ColumnMetadata("FID", Types.NVARCHAR, PKTempTableConfig.getBigStringLength(), 0));
				break;
			default:
				throw new RuntimeException("Unknown pkTempTable type:" + type);
			}
			Object v;
			for (Object value : noNullValueSet) {
				if (type == PKTempTableType.PK_LONG && !(value instanceof Long)) {
					if (value instanceof Number) {
						v = ((Number) value).longValue();
					} else {
						v = Long.parseLong(value.toString());
					}
				} else if (type != PKTempTableType.PK_LONG && !(value instanceof String)) {
					v = value.toString();
				} else {
					v = value;
				}
				data.add(new Object[] { v });
			}
		}

		@Override
		public Set<Integer> getColumnOrdinals() {
			return columnMetadata.keySet();
		}

		@Override
		public String getColumnName(int index) {
			return columnMetadata.get(index).columnName;
		}

		@Override
		public int getColumnType(int index) {
			return columnMetadata.get(index).columnType;
		}

		@Override
		public int getPrecision(int index) {
			return columnMetadata.get(index).precision;
		}

		@Override
		public int getScale(int index) {
			return columnMetadata.get(index).scale;
		}

		@Override
		public boolean isAutoIncrement(int index) {
			return false;
		}

		@Override
		public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale, DateTimeFormatter dateTimeFormatter)
				throws SQLServerException {
			throw new PKTempTableException("Unsupported method " + "addColumnMetadata" + ".");
		}

		@Override
		public void addColumnMetadata(int positionInFile, String name, int jdbcType, int precision, int scale) throws SQLServerException {
			throw new PKTempTableException("Unsupported method " + "addColumnMetadata" + ".");
		}

		@Override
		public void setTimestampWithTimezoneFormat(String dateTimeFormat) {
			throw new PKTempTableException("Unsupported method " + "setTimestampWithTimezoneFormat" + ".");
		}

		@Override
		public void setTimestampWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
			throw new PKTempTableException("Unsupported method " + "setTimestampWithTimezoneFormat" + ".");
		}

		@Override
		public void setTimeWithTimezoneFormat(String timeFormat) {
			throw new PKTempTableException("Unsupported method " + "setTimeWithTimezoneFormat" + ".");
		}

		@Override
		public void setTimeWithTimezoneFormat(DateTimeFormatter dateTimeFormatter) {
			throw new PKTempTableException("Unsupported method " + "setTimeWithTimezoneFormat" + ".");
		}

		@Override
		public DateTimeFormatter getColumnDateTimeFormatter(int column) {
			throw new PKTempTableException("Unsupported method " + "getColumnDateTimeFormatter" + ".");
		}

		@Override
		public Object[] getRowData() {
			if (position < 0) {
				throw new RuntimeException("Before getRowData should call next.");
			}
			return current;
		}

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
	 * Per-column description handed out field by field through the record's getColumn* methods.
	 * Precision is the character length for NVARCHAR and 0 for BIGINT.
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
