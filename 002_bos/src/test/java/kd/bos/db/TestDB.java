package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * Points the accounts of the test tenant at the machine's databases, through the management centre's data in the
 * system properties: account "mariadb" at MariaDB, account "pg" at PostgreSQL; and account "xml", configured by XML, at
 * MariaDB. Host, port, user and password come from system properties, with the machine's values as defaults.
 */
public final class TestDB {
    public static final String TENANT = "t1";
    public static final String MARIADB = "mariadb";
    public static final String PG = "pg";
    public static final String XML = "xml";

    static {
        System.setProperty("mc.type", "ZK");
        System.setProperty("mc.tenant.ids", "[{\"tenantnumber\":\"" + TENANT + "\",\"tenantname\":\"" + TENANT + "\"}]");
        System.setProperty("db.datasource.customFromConfig", "<datasources><account tenantid=\"" + TENANT
                + "\" datacenterid=\"" + XML + "\"><instance routekey=\"basedata\" readonly=\"0\" dbtype=\"MySQL\" dbip=\""
                + System.getProperty("mariadb.host", "127.0.0.1") + "\" dbport=\"" + System.getProperty("mariadb.port", "3306")
                + "\" dbinsatnce=\"test\" dbuser=\"" + System.getProperty("mariadb.user", "root") + "\" dbpassword=\""
                + System.getProperty("mariadb.password", "") + "\"></instance></account></datasources>");
        System.setProperty("mc.tenant." + TENANT + ".data", "[" + account(MARIADB, "MySQL", "mariadb", "3306", "root")
                + "," + account(PG, "PostgreSQL", "pg", "5432", "postgres") + "]");
    }

    private TestDB() {
    }

    /**
     * Sets the request context of the thread to the account.
     */
    public static void use(String accountId) {
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(TENANT);
        rc.setAccountId(accountId);
    }

    private static String account(String accountId, String dbType, String prefix, String port, String user) {
        return "{\"datacenterid\":\"" + accountId + "\",\"instancelist\":[{\"routekey\":\"basedata\",\"readonly\":\"0\","
                + "\"dbtype\":\"" + dbType + "\",\"dbip\":\"" + System.getProperty(prefix + ".host", "127.0.0.1")
                + "\",\"dbport\":\"" + System.getProperty(prefix + ".port", port) + "\",\"dbinsatnce\":\"test\","
                + "\"dbuser\":\"" + System.getProperty(prefix + ".user", user) + "\",\"dbpassword\":\""
                + System.getProperty(prefix + ".password", "") + "\"}]}";
    }
}
