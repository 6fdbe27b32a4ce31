/*
 * Hands out the one ConfiguredDataSourceImpl, created when this class loads, so the property is
 * read only once.
 */
package kd.bos.db.datasource;

/**
 * 自定义数据源工厂
 *
 */
public final class ConfiguredDataSources {

    private static final ConfiguredDataSourceImpl instance = new ConfiguredDataSourceImpl();

    private ConfiguredDataSources() {
    }

    public static ConfiguredDataSource createConfiguredDataSource () {
        return instance;
    }
}
