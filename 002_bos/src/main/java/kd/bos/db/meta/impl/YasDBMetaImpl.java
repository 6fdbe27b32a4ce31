/*
 * Reads column metadata for one table from the current user's dictionary views, joined with column
 * comments, and returns Columns in column_id order. It follows the Oracle reader, except that
 * length comes from data_length instead of char_length. Numeric strings are parsed with null read
 * as zero, and the default is kept as raw text.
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

/**
 * YasDB meta 读取
 */
public final class YasDBMetaImpl extends AbstractMeta {
    public static final YasDBMetaImpl instance = new YasDBMetaImpl();

    @Override
    public List<Column> queryColumns(DBRoute dbRoute, String table) {
        // The left join keeps columns without a comment, giving them a null comment.
        String  sql = "select c.column_name,data_type,data_length,data_precision,data_scale,nullable,data_default,column_id,co.comments  from user_tab_columns c left join user_col_comments co on c.table_name=co.table_name and c.column_name = co.column_name  where c.table_name=? order by column_id";
        sql = dialect(NoShardingHint.genNoShardingSQL(sql));

        // Table names are upper-cased with the English locale, so the match does not depend on the
        // JVM's default locale.
        return DB.query(dbRoute, sql, new Object[] {table.toUpperCase(Locale.ENGLISH)}, rs -> {
            List<Column> columnList = new ArrayList<>(50);
            try {
                while (rs.next()) {
                    String column_name = rs.getString("column_name");
                    String  data_type = rs.getString("data_type");
                    String  data_default = rs.getString("data_default");
                    long   data_length = parseLongNullAsZero(rs.getString("data_length"));
                    int	   data_precision = parseIntNullAsZero(rs.getString("data_precision"));
                    int    data_scale = parseIntNullAsZero(rs.getString("data_scale"));
                    // Only "Y" marks a nullable column; any other value, including null, means not
                    // nullable.
                    boolean nullable = "Y".equals(rs.getString("nullable"));
                    int    column_id = rs.getInt("column_id");
                    String    comments = rs.getString("comments");

                    Column column = new Column();
                    column.setColumnId(column_id);
                    column.setColumnName(column_name);
                    column.setDataType(data_type);
                    column.setDataLength(data_length);
                    column.setDataPrecision(data_precision);
                    column.setDataScale(data_scale);
                    column.setNullable(nullable);
                    column.setDataDefault(data_default);
                    column.setColumnComment(comments);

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
