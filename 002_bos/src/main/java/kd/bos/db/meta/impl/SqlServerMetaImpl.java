/*
 * Reads column metadata for one table from the sys catalog views, joining in the type name and the
 * default constraint's text. Numeric fields are read as longs. Defaults are unwrapped from their
 * parentheses and turned into a Long when they are numeric. Unlike the other readers, it sets no
 * column comment.
 */
package kd.bos.db.meta.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

public class SqlServerMetaImpl extends AbstractMeta {
	
	public static final SqlServerMetaImpl instance = new SqlServerMetaImpl();

	private static final String pattern ="^\\((\\((\\d+)\\))|('[\\w ]+')|(\\w+\\(\\))\\)$";

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {

		StringBuilder sql = new StringBuilder();
		// max_length is the storage size in bytes, so an nvarchar(10) column reports 20 and a
		// max-length type reports -1.
		sql.append(
				"select B.name as column_name, T.name as data_type, B.max_length as data_length,B.precision as data_precision,B.scale as data_scale,B.is_nullable as is_nullable,B.column_id as column_id,D.text as column_default ");
		sql.append(
				"from sys.tables A INNER JOIN sys.columns B ON B.object_id = A.object_id INNER JOIN sys.types T on B.user_type_id = T.user_type_id ");
		sql.append(
				"LEFT JOIN sys.extended_properties C ON C.major_id = B.object_id AND C.minor_id = B.column_id ");
		// syscomments holds the default's text, for example ((0)) or ('abc'). Columns without a
		// default get null through the left join.
		sql.append("LEFT JOIN sys.syscomments D ON D.id = B.default_object_id ");
		// The name is not restricted by schema, so same-named tables in different schemas each
		// contribute rows.
		sql.append("WHERE A.name = ?  order by column_id");

		String querySql = dialect(NoShardingHint.genNoShardingSQL(sql.toString()));

		// The name is upper-cased; whether it matches a stored lower-case name depends on the
		// database collation.
		return DB.query(dbRoute, querySql, new Object[] { table.toUpperCase(Locale.ENGLISH) }, rs -> {

			List<Column> columnList = new ArrayList<>(50);
			try {
				while (rs.next()) {
					Column column = new Column();
					String column_name = rs.getString("column_name");
					String dataType = rs.getString("data_type");
					// getLong returns 0 for SQL NULL, so the string is never null and the helpers'
					// null branch is not reached here.
					long data_length = parseLongNullAsZero(String.valueOf(rs.getLong("data_length")));
					int data_precision = parseIntNullAsZero(String.valueOf(rs.getLong("data_precision")));
					int data_scale = parseIntNullAsZero(String.valueOf(rs.getLong("data_scale")));
					// is_nullable is a bit column, read as 1 or 0.
					boolean nullable = 1 == rs.getInt("is_nullable");
					int column_id = rs.getInt("column_id");

					// 缺省值去掉外层括号后，能转为Long则取Long，否则保留字符串
					Object column_default_obj = null;
					String column_default_str = rs.getString("column_default");
					if (null != column_default_str) {

						// Each pass removes one outer pair, or only the leading '(' when the
						// string does not end with ')'. Because every pass shortens the string,
						// the loop always stops. For example, ((0)) gives (0) and then 0, while
						// (getdate()) gives getdate().
						while (column_default_str.startsWith("(")) {
							if (column_default_str.endsWith(")")) {
								column_default_str = column_default_str.substring(1, column_default_str.length() - 1);
							} else {
								column_default_str = column_default_str.substring(1);
							}
						}
						try {
							// ((1)) ends as Long 1. Values such as 1.5, quoted text like 'abc',
							// function calls and an empty result all fail the parse and stay
							// strings.
							column_default_obj = Long.parseLong(column_default_str);
						} catch (Exception e) {
							column_default_obj = column_default_str;
						}
					}

					column.setColumnId(column_id);
					column.setColumnName(column_name);
					column.setDataType(dataType);
					column.setDataDefault(column_default_obj);
					column.setDataLength(data_length);
					column.setDataPrecision(data_precision);
					column.setDataScale(data_scale);
					column.setNullable(nullable);

					columnList.add(column);
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
			return columnList;
		});

	}
	
}
