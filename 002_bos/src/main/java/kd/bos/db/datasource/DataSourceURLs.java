package kd.bos.db.datasource;

import kd.bos.db.DBType;
import kd.bos.util.ConfigurationUtil;

/**
 * JDBC URLs and driver class names per database type, and the driver choices for the MySQL-protocol
 * databases. The switches are read from the configuration on every call:
 * <ul>
 * <li>db.mysql.useMariaDbDriver (default true): MySQL is reached through org.mariadb.jdbc.Driver
 * with jdbc:mariadb: URLs, else through com.mysql.cj.jdbc.Driver with jdbc:mysql: URLs;</li>
 * <li>db.mysql.allowLoadLocalInfile (default false): MySQL-protocol URLs allow LOAD DATA LOCAL INFILE;</li>
 * <li>db.tidb.useDriver5 (default false): TiDB is reached through the vendor's Connector/J 5 fork.</li>
 * </ul>
 */
public class DataSourceURLs {

    private DataSourceURLs() {
    }

    public static boolean isUseMariaDbDriver() {
        return ConfigurationUtil.getBoolean("db.mysql.useMariaDbDriver", true);
    }

    public static boolean isAllowLoadLocalInfile() {
        return ConfigurationUtil.getBoolean("db.mysql.allowLoadLocalInfile", false);
    }

    public static boolean isTiDBUseDriver5() {
        return ConfigurationUtil.getBoolean("db.tidb.useDriver5", false);
    }

    /**
     * MySQL and the databases that speak its protocol; their connections run at READ COMMITTED, so a
     * transaction sees the rows that other connections commit, such as a filled temp table.
     */
    public static boolean isMySQLProtocol(DBType dbType) {
        return dbType == DBType.MySQL || dbType == DBType.TiDB || dbType == DBType.TDSQL;
    }

    static String getDriver(DBType dbType) {
        switch (dbType) {
        case MySQL:
            return isUseMariaDbDriver() ? "org.mariadb.jdbc.Driver" : "com.mysql.cj.jdbc.Driver";
        case TiDB:
            return isTiDBUseDriver5() ? "com.kingdee.tidb.mysql.jdbc.Driver" : "com.mysql.cj.jdbc.Driver";
        case TDSQL:
            return "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";
        case Oracle:
            return "oracle.jdbc.OracleDriver";
        case SQLServer:
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        case DM:
            return "dm.jdbc.driver.DmDriver";
        case GS100:
            return "com.huawei.gauss.jdbc.ZenithDriver";
        case KingBase:
            return "com.kingbase8.Driver";
        case Gbase:
            return "com.gbasedbt.jdbc.Driver";
        case YasDB:
            return "com.yashandb.jdbc.Driver";
        case OceanBase_Oracle:
            return "com.oceanbase.jdbc.Driver";
        case HANA:
            return "com.sap.db.jdbc.Driver";
        // PostgreSQL and the databases that speak its protocol
        case PostgreSQL:
        case GS:
        case GaussDB:
        case Vastbase:
        default:
            return "org.postgresql.Driver";
        }
    }

    /**
     * The URL of the database db on ip:port. schema, where not empty, becomes the connection's
     * current schema on the databases that take it in the URL.
     */
    static String getUrl(DBType dbType, String ip, int port, String db, String schema) {
        boolean hasSchema = schema != null && !schema.isEmpty();
        switch (dbType) {
        case MySQL:
            if (isUseMariaDbDriver()) {
                return "jdbc:mariadb://" + ip + ':' + port + '/' + db + (isAllowLoadLocalInfile() ? "?allowLocalInfile=true" : "");
            }
            return "jdbc:mysql://" + ip + ':' + port + '/' + db + mysqlParameters();
        case TiDB:
            return "jdbc:mysql://" + ip + ':' + port + '/' + db + mysqlParameters();
        case TDSQL:
            return "jdbc:tdsql-mysql://" + ip + ':' + port + '/' + db + mysqlParameters();
        case Oracle:
            return "jdbc:oracle:thin:@//" + ip + ':' + port + '/' + db;
        case SQLServer:
            return "jdbc:sqlserver://" + ip + ':' + port + ";databaseName=" + db;
        case DM:
            return "jdbc:dm://" + ip + ':' + port + (hasSchema ? "?schema=" + schema : "");
        case GS100:
            return "jdbc:zenith:@" + ip + ':' + port;
        case KingBase:
            return "jdbc:kingbase8://" + ip + ':' + port + '/' + db + (hasSchema ? "?currentSchema=" + schema : "");
        case Gbase:
            return "jdbc:gbasedbt-sqli://" + ip + ':' + port + '/' + db;
        case YasDB:
            return "jdbc:yasdb://" + ip + ':' + port + '/' + db;
        case OceanBase_Oracle:
            return "jdbc:oceanbase://" + ip + ':' + port + '/' + db;
        case HANA:
            return "jdbc:sap://" + ip + ':' + port + "/?databaseName=" + db + (hasSchema ? "&currentschema=" + schema : "");
        case PostgreSQL:
        case GS:
        case GaussDB:
        case Vastbase:
        default:
            return "jdbc:postgresql://" + ip + ':' + port + '/' + db + (hasSchema ? "?currentSchema=" + schema : "");
        }
    }

    private static String mysqlParameters() {
        return isAllowLoadLocalInfile() ? "?allowLoadLocalInfile=true" : "";
    }
}
