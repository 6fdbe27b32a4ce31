/*
 * Holds a mutable SQL text buffer, an ordered parameter list matching its placeholders, and a list
 * of temporary tables to close once the statement is done. SqlBuilder.genSQLObject fills all three
 * through the three-argument constructor; other callers build the text step by step with appendSql
 * and addParam.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <pre>
 * 用来存储sql语句和参数
 * </pre>
 */
public class SqlObject {

    /**
     * sql语句
     */
    private final StringBuilder sql = new StringBuilder(128);

    /**
     * 参数列表
     */
    private final List<SqlParameter> params = new ArrayList<>();

    /**
     * Filled by copying the given list; getTempTableReleaseList returns this live list, so callers
     * can close or extend these entries.
     */
    private final List<AutoCloseable> tempTableReleaseList = new ArrayList<>();

    public SqlObject() {
    }

    /**
     * @param sql sql语句
     * @param params 参数列表
     */
    public SqlObject(String sql, SqlParameter[] params) {
        this.setSql(sql);
        this.setParams(params);
    }

    public SqlObject(String sql, SqlParameter[] params, List<AutoCloseable> tempTableReleaseList) {
        this.setSql(sql);
        this.setParams(params);
        this.tempTableReleaseList.addAll(tempTableReleaseList);
    }

    /**
     * get sql
     * @return sql
     */
    public String getSql() {
        return this.sql.toString();
    }

    /**
     * 裁剪sql
     */
    public void removeLast(int len) {
        // Drops the last len characters, for example a trailing comma; a len above the current
        // length throws StringIndexOutOfBoundsException.
        this.sql.setLength(this.sql.length() - len);
    }

    /**
     * 设置SQL
     */
    public final void setSql(String sql) {
        // Clears first, so null leaves empty SQL rather than the old text.
        this.sql.setLength(0);
        if (sql != null) {
            this.sql.append(sql);
        }
    }

    /**
     * get params
     */
    public SqlParameter[] getParams() {
        // Returns a fresh array, so changing it does not affect the stored list.
        return this.params.toArray(new SqlParameter[params.size()]);
    }

    /**
     * 设置参数表，会将给定数组中的数据添加到内部参数中
     * @param params 参数数组。为null或长度为0时直接返回
     */
    public final void setParams(SqlParameter[] params) {
        // Replaces rather than adds: earlier parameters are removed even when the new array is
        // null or empty.
        this.params.clear();
        if ((params == null) || (params.length <= 0)) {
            return;
        }
        this.params.addAll(Arrays.asList(params));
    }

    /**
     * 补充一个字符SQL
     */
    public SqlObject appendSql(char ch) {
        this.sql.append(ch);
        return this;
    }

    /**
     * 补充一个SQL
     */
    public SqlObject appendSql(String sql) {
        this.sql.append(sql);
        return this;
    }

    /**
     * 添加参数对象
     */
    public SqlObject addParam(SqlParameter sp) {
        this.params.add(sp);
        return this;
    }

    /**
     * 清除参数表
     */
    public void clearParams() {
        this.params.clear();
    }

    public List<AutoCloseable> getTempTableReleaseList() {
        return tempTableReleaseList;
    }

    /**
     * 转换成字符串
     */
    @Override
    public String toString() {
        // Text followed directly by the parameter list, e.g. "select ?[5]".
        return this.sql + this.params.toString();
    }
}
