package kd.bos.db.datasource;

import java.util.List;

/**
 * Gives the transaction layer the pools of the routes of an account. Every method has a body, so
 * {@code new DataSourceInfoProvider(){}} serves the pools of DataSourceFactory; a subclass may
 * serve others.
 */
public interface DataSourceInfoProvider {

    /**
     * The pool that serves the route of the account: a read-only one when readOnly is true and the
     * route has one, else the read-write one.
     */
    default DataSourceInfo getDataSourceInfo(String tenantId, String routeKey, String accountId, boolean readOnly) {
        return DataSourceFactory.getDataSourceManager().getDataSourceInfo(tenantId, routeKey, accountId, readOnly);
    }

    /**
     * The read-only configs of the route of the account (empty when it has none).
     */
    default List<DBConfig> getReadOnlyDBConfigs(String tenantId, String routeKey, String accountId) {
        return DataSourceFactory.getDataSourceManager().getReadOnlyDBConfigs(tenantId, routeKey, accountId);
    }
}
