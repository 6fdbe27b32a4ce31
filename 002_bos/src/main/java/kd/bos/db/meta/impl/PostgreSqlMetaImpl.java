/*
 * Reads column metadata for one table in the current schema by joining information_schema.columns
 * with pg_class, pg_attribute and pg_type. As a result, data_type is pg_type's internal name, such
 * as int4 or varchar. Defaults lose a trailing type cast before they are stored. MetaFactory sends
 * PostgreSQL, Vastbase and Gbase here, and the GS, GS100, KingBase and GaussDB readers inherit it.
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

public class PostgreSqlMetaImpl extends AbstractMeta {
	
	public static final PostgreSqlMetaImpl instance = new PostgreSqlMetaImpl();

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {

		StringBuilder sql = new StringBuilder();
		// col_description finds the comment by the table oid, got by casting "schema.table" to
		// regclass, and by the column number. It yields null when there is no comment.
		sql.append(" select s.column_name,t.typname as data_type ,s.character_maximum_length,s.numeric_precision,s.numeric_scale,s.is_nullable,s.column_default,s.ordinal_position, col_description((table_schema||'.'||table_name)::regclass::oid, ordinal_position) as column_comment");
		sql.append(" from information_schema.columns s,pg_attribute a, pg_class c, pg_type t ");
		// current_schema() limits the lookup, of the columns and of the table, to the first schema on
		// the search path. Attributes are matched to columns by position.
		sql.append(" where  table_schema = current_schema () and s.table_name = c.relname and s.ordinal_position = a.attnum ");
		// Restricting c to the table's own namespace stops a same-named table in another schema
		// from adding duplicate rows.
		sql.append(" and c.relnamespace = (select oid from pg_namespace where nspname = table_schema) ");
		// Matching a.attrelid to c.oid ties each attribute to that same table, so the position
		// match picks one attribute per column.
		sql.append(" and a.attrelid = c.oid and a.atttypid = t.oid and s.table_name=? order by s.ordinal_position ");
		String querySql = dialect(NoShardingHint.genNoShardingSQL(sql.toString()));
		// The name is lower-cased because unquoted PostgreSQL identifiers are stored in lower
		// case. Quoted mixed-case names will not be found.
		return DB.query(dbRoute, querySql, new Object[] {table.toLowerCase(Locale.ENGLISH)}, rs -> {

			List<Column> columnList = new ArrayList<>(50);

			try {
				while (rs.next()) {
					String column_name = rs.getString("column_name");
					String dataType = rs.getString("data_type");
					long data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
					int data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
					int data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
					boolean nullable = "YES".equals(rs.getString("is_nullable"));
					int column_id = rs.getInt("ordinal_position");

					// For example, 'abc'::character varying becomes 'abc' and '{}'::integer[]
					// becomes '{}', because spaces and brackets are allowed in the suffix. A plain
					// 0 has no cast and is kept.
					String columnDefault = rs.getString("column_default");
					if (columnDefault != null) {
						//去掉类型转换后缀，如 'a'::text 取 'a'；nextval('s'::regclass) 不变
						columnDefault = columnDefault.replaceFirst("::[\\w\\s\\[\\]]+$", "");
					}
					Column column = new Column();
					column.setColumnId(column_id);
					column.setColumnName(column_name);
					column.setDataType(dataType);
					column.setDataDefault(columnDefault);
					column.setDataLength(data_length);
					column.setDataPrecision(data_precision);
					column.setDataScale(data_scale);
					column.setNullable(nullable);
					column.setColumnComment(rs.getString("column_comment"));
					columnList.add(column);
				}
			} catch (SQLException e) {
				// A failed read is rethrown through ExceptionUtil.wrap, and rows already read are
				// dropped.
				throw ExceptionUtil.wrap(e);
			}
			return columnList;
		});
	}
	
}
