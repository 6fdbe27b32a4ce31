/*
 * Pairs each supported JDBC driver class name with an integer database type code, and resolves a
 * driver class name back to its constant by exact string match.
 */
package kd.bos.dc.mc;

public enum DriverType {
    ORACE("oracle.jdbc.driver.OracleDriver", 3),
    MYSQL("com.mysql.cj.jdbc.Driver", 1),
    MARIA("org.mariadb.jdbc.Driver", 2),
    POSTGRESQL("org.postgresql.Driver", 4),
    DM("dm.jdbc.driver.DmDriver", 5),
    SQLServer("com.microsoft.sqlserver.jdbc.SQLServerDriver", 6);

    private String dbDriver;
    private int dbType;

    private DriverType(String driver, int dbType) {
        this.dbDriver = driver;
        this.dbType = dbType;
    }

    public String getDbDriver() {
        return this.dbDriver;
    }

    public int getDbType() {
        return this.dbType;
    }

    public static DriverType getDriverTypeByString(String driver) {
        DriverType[] types = DriverType.values();
        for (DriverType driverType : types) {
            if (driverType.getDbDriver().equals(driver)) {
                return driverType;
            }
        }
        // Unknown, differently cased or null names fall back to MYSQL, so a caller cannot tell a
        // miss from a real MySQL driver.
        return MYSQL;
    }
}
