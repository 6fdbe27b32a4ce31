/*
 * Stand-in for the sharding engine: one SQL with its parameters.
 */
package kd.bos.xdb.sharding.sql;

public class SQLInfo {
    private final String sql;
    private final Object[] params;

    public SQLInfo(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
