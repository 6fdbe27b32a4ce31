package kd.bos.db.datasource;

/**
 * Holds the data-source manager of this process: the pools of every account and route.
 */
public final class DataSourceFactory {

    private static final DataSourceManager manager = new DataSourceManager();

    private DataSourceFactory() {
    }

    static DataSourceManager getDataSourceManager() {
        return manager;
    }
}
