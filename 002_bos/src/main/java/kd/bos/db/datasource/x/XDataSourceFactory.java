/*
 * Builds XDataSource wrappers around three connection pools. DBCP and Druid pools are created
 * straight from a Properties map, while the Hikari pool starts from the sizes and wait time in a
 * DBConfig and lets named properties override them. Each factory method forces auto-commit on and
 * names the pool through maskJMXName, so the name holds only letters, digits and underscores.
 */
package kd.bos.db.datasource.x;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

public class XDataSourceFactory {

    private final static Log log = LogFactory.getLog(XDataSourceFactory.class);

    /**
     * The dsName only names the pool for JMX; every pool setting comes from configProperties
     * through the DBCP factory.
     */
    public static XDataSource dbcpDataSource(String dsName, Properties configProperties) throws Exception {
        BasicDataSource ds = (BasicDataSource) BasicDataSourceFactory.createDataSource(configProperties);
        ds.setJmxName(maskJMXName(dsName));
        ds.setDefaultAutoCommit(Boolean.TRUE);
        return new DBCPDataSource(ds);
    }

    /**
     * Druid reads its pool settings from configProperties, and the masked dsName becomes the pool
     * name.
     */
    public static XDataSource druidDataSource(String dsName, Properties configProperties) throws Exception {
        com.alibaba.druid.pool.DruidDataSource ds = (com.alibaba.druid.pool.DruidDataSource) DruidDataSourceFactory.createDataSource(configProperties);
        ds.setName(maskJMXName(dsName));
        ds.setDefaultAutoCommit(true);
        return new kd.bos.db.datasource.x.DruidDataSource(ds);
    }

    public static XDataSource hikariDataSource(String dsName, DBConfig db, Properties configProperties) throws Exception {
        HikariConfig config = new HikariConfig();
        long idleTimeout = TimeUnit.MINUTES.toMillis(10);
        long validationTimeout = TimeUnit.SECONDS.toMillis(10);
        // Zero unless the maxLifetime property below overrides it.
        long maxLifetime = 0;

        config.setConnectionTimeout(db.getPoolMaxWait());
        config.setMinimumIdle(db.getPoolMinIdle());
        config.setMaximumPoolSize(db.getPoolMaxActive());
        config.setIdleTimeout(idleTimeout); // 10m
        config.setValidationTimeout(validationTimeout); // 10s
        config.setMaxLifetime(maxLifetime);
        // Overrides are applied one key at a time. If a value fails to parse or is rejected, the
        // keys before it stay applied and the ones after it are skipped, with only a warning
        // logged. For example, minimumIdle=abc keeps a connectionTimeout override but drops
        // maximumPoolSize.
        try {
            if (configProperties.containsKey("connectionTimeout")) {
                config.setConnectionTimeout(Long.parseLong(configProperties.getProperty("connectionTimeout")));
            }
            if (configProperties.containsKey("minimumIdle")) {
                config.setMinimumIdle(Integer.parseInt(configProperties.getProperty("minimumIdle")));
            }
            if (configProperties.containsKey("maximumPoolSize")) {
                config.setMaximumPoolSize(Integer.parseInt(configProperties.getProperty("maximumPoolSize")));
            }
            if (configProperties.containsKey("idleTimeout")) {
                config.setIdleTimeout(Long.parseLong(configProperties.getProperty("idleTimeout")));
            }
            if (configProperties.containsKey("validationTimeout")) {
                config.setValidationTimeout(Long.parseLong(configProperties.getProperty("validationTimeout")));
            }
            if (configProperties.containsKey("maxLifetime")) {
                config.setMaxLifetime(Long.parseLong(configProperties.getProperty("maxLifetime")));
            }
        } catch (Throwable e) {
            log.warn("数据源配置信息不正确，将使用缺省配置。error_config=" + configProperties, e);
        }

        Properties dataSourceProperties = config.getDataSourceProperties();
        // Keys with the dataSource. prefix go to the driver with the prefix removed, e.g.
        // dataSource.useSSL=false becomes useSSL=false.
        for (String key : configProperties.stringPropertyNames()) {
            if (key.startsWith("dataSource.")) {
                dataSourceProperties.setProperty(key.substring("dataSource.".length()), configProperties.getProperty(key));
            }
        }

        // Set after the copy loop, so it replaces any dataSource.routeKey entry from
        // configProperties.
        dataSourceProperties.setProperty("routeKey", db.getRouteKey());

        config.setDriverClassName(db.getDriver());
        config.setJdbcUrl(db.getUrl());
        config.setUsername(db.getUser());
        config.setPassword(db.getPassword());

        config.setConnectionTestQuery("SELECT 1");
        config.setPoolName(maskJMXName(dsName));
        config.setAutoCommit(true);
        // Only MySQL-protocol databases get READ COMMITTED; others keep the connection's own
        // isolation level.
        if (DataSourceURLs.isMySQLProtocol(db.getDBType())) {
            config.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        }

        return new kd.bos.db.datasource.x.XHikariDataSource(new HikariDataSource(config));
    }

    /**
     * Replaces each character that is not an ASCII letter or digit with an underscore and keeps
     * the length, so ds-main.1 becomes ds_main_1; non-ASCII letters also become underscores.
     */
    private static String maskJMXName(String dsName) {
        StringBuilder s = new StringBuilder(dsName.length());
        for (char ch : dsName.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                s.append(ch);
            } else {
                s.append('_');
            }
        }
        return s.toString();
    }
}
