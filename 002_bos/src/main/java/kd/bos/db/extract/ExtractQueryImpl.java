/*
 * Holds a route, SQL text and parameter array exactly as given. The array is not copied, so later
 * changes to it show through getParams.
 */
package kd.bos.db.extract;

import kd.bos.db.DBRoute;

public class ExtractQueryImpl implements ExtractQuery {
    private final DBRoute dbRoute;
    private final String sql;
    private final Object[] params;

    public ExtractQueryImpl(DBRoute dbRoute, String sql, Object[] params) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
    }

    @Override
    public DBRoute getDBRoute() {
        return dbRoute;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public Object[] getParams() {
        return params;
    }
}
