/*
 * Reads column metadata for one table from information_schema and turns each row into a Column, in
 * ordinal order. Besides copying the catalog fields, it fills in defaults: a missing default
 * becomes 0 or a space for some types, and char defaults are trimmed and normalized. MetaFactory
 * also routes TDSQL and TiDB here.
 */
package kd.bos.db.meta.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.util.StringUtils;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.meta.Column;

public final class MysqlMetaImpl extends AbstractMeta {
	
	public static final MysqlMetaImpl instance = new MysqlMetaImpl();
	
	@Override
	public List<Column> queryColumns(DBRoute dbRoute,String table) {
		
		// schema() is the connection's current database, so same-named tables in other databases
		// are not returned. The table name is passed as given, with no case change.
		String  sql = "select column_name,data_type,character_maximum_length,numeric_precision,numeric_scale,is_nullable,column_default,ordinal_position,column_comment from information_schema.columns where table_schema = schema() and (table_name=?) order by ordinal_position";
		// The no-sharding SQL is built first, and the dialect marker is put in front of the
		// result.
		sql = dialect(NoShardingHint.genNoShardingSQL(sql));
		
		return DB.query(dbRoute, sql, new Object[] {table}, rs -> {
			
			List<Column> columnList = new ArrayList<>(50);
			
			try {
				while(rs.next()) {
					String column_name = rs.getString("column_name");
					String  data_type = rs.getString("data_type");
					// character_maximum_length is NULL for non-character types, so numeric columns
					// get length 0. Likewise, precision and scale are 0 for text columns.
					long   data_length = parseLongNullAsZero(rs.getString("character_maximum_length"));
					int	   data_precision = parseIntNullAsZero(rs.getString("numeric_precision"));
					int    data_scale = parseIntNullAsZero(rs.getString("numeric_scale"));
					// Anything other than "YES", including null, counts as not nullable.
					boolean nullable = "YES".equals(rs.getString("is_nullable"));
					int    column_id = rs.getInt("ordinal_position");
					
					Object data_default = rs.getObject("column_default");
					
					// For example, an int column with no default gets Integer 0, and a char column
					// with no default gets ' '. Types not listed, such as datetime, keep null.
					if(data_default == null) {
						//无缺省值时，数值类型补0，varchar/char补空格
						if( "bigint".equals(data_type) || "smallint".equals(data_type) || "int".equals(data_type) ||  "decimal".equals(data_type)  ) {
							data_default = Integer.valueOf(0);
						}else if( "varchar".equals(data_type)){
							data_default = Character.valueOf(' ');
						}else if( "char".equals(data_type)){
							data_default = Character.valueOf(' ');
						}
					}else {
						//char类型的缺省值去掉首尾空白，空串按空格处理，'0'按字符0处理
						if( "char".equals(data_type)){
							// The cast relies on the driver returning char defaults as a String. A
							// default of "  " trims to empty and becomes ' '.
							data_default = ((String)data_default).trim();
							if(StringUtils.isEmpty((String)data_default)){
								data_default = Character.valueOf(' ');
							}else if("'0'".equals(data_default)) {
								data_default = Character.valueOf('0');
							}
						}
					}
					
					Column column = new Column();
					column.setColumnId(column_id);
					column.setColumnName(column_name);
					column.setDataType(data_type);
					column.setDataLength(data_length);
					column.setDataPrecision(data_precision);
					column.setDataScale(data_scale);
					column.setNullable(nullable);
					column.setColumnComment(rs.getString("column_comment"));
					column.setDataDefault(data_default);
					
					columnList.add(column);
				}
			} catch (SQLException e) {
				// A failed read is rethrown through ExceptionUtil.wrap, so no partial list is
				// returned.
				throw ExceptionUtil.wrap(e);
			}
			return columnList;
		});
	}
	
}
