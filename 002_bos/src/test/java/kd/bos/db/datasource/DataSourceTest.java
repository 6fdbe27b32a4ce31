/*
 * Runs data sources against live MariaDB, with the test ZooKeeper for the management centre's
 * changes. Tests cover an account configured by XML, pools of the hikari, dbcp and druid types,
 * and merging of per-route pool properties. Another test covers an account whose database password
 * the management centre changes. Accounts come from TestDB or from DBConfig.__replaceDataCenter,
 * and each query is a SELECT 1 through DB. Tests set and clear system properties, so they share
 * JVM-wide state.
 */
package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.druid.filter.stat.StatFilterContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestDB;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.trace.instrument.druid.DruidStatFilterContextListener;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.util.TestZooKeeper;

class DataSourceTest {
    @Test
    void anAccountConfiguredByXmlIsServed() {
        // Account xml is defined by the XML in db.datasource.customFromConfig, set when TestDB
        // loads.
        TestDB.use(TestDB.XML);
        assertEquals(DBType.MySQL, DB.getDBType(DBRoute.basedata));
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @ParameterizedTest
    @CsvSource({ "hikari, 2, HikariProxyConnection", "dbcp, 3, URL=jdbc:mariadb:", "druid, 4, ConnectionProxyImpl" })
    void poolsOfEachTypeOpenServeAndClose(String type, int loadFactor, String pooledConnection) throws Exception {
        // Selects the pool implementation; the property is cleared at the end of the test.
        System.setProperty("datasource.config", "datasource.type=" + type);
        // A fresh account per type, so each row gets its own pool.
        String account = "pool-" + type;
        DBConfig config = DBConfig.of(TestDB.TENANT, account, "basedata", DBType.MySQL,
                System.getProperty("mariadb.host", "127.0.0.1"), Integer.getInteger("mariadb.port", 3306), "test", null,
                System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", ""), null,
                loadFactor, false);
        DBConfig.__replaceDataCenter(Collections.singletonList(config));
        TestDB.use(account);
        // Counted before the first query, which must add exactly one pool.
        int pools = DataSourceMXBeanImpl.get().getDataSourcePoolCount();
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
        assertEquals(pools + 1, DataSourceMXBeanImpl.get().getDataSourcePoolCount());
        // Takes a basedata connection outside a transaction; the try closes it again.
        try (DelegateConnection con = (DelegateConnection) TX.__getConnection("basedata", false)) {
            assertTrue(con.getRef().contains(pooledConnection), con.getRef());
        }
        // Replacing the data centre with the same entry closes that pool, so the count returns to
        // its starting value.
        DBConfig.__replaceDataCenter(Collections.singletonList(config));
        assertEquals(pools, DataSourceMXBeanImpl.get().getDataSourcePoolCount());
        // made again, a pool adds no second listener to Druid's global stat context
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
        // However often a pool was made, the global context may hold at most one listener of this
        // type.
        assertTrue(StatFilterContext.getInstance().getListeners().stream()
                .filter(l -> l instanceof DruidStatFilterContextListener).count() <= 1);
        // Replaced once more to close the pool that the query above opened again.
        DBConfig.__replaceDataCenter(Collections.singletonList(config));
        System.clearProperty("datasource.config");
    }

    /**
     * A route without its own entry falls back, for instance to the root; its child route's own entry still wins
     * after that fallback was taken.
     */
    @Test
    void aChildRoutesOwnEntryWinsOverItsParentsFallback() {
        // The '*' entry covers every route and account; the second entry covers basedata.sub only.
        DataSourcePropertyManager manager = new DataSourcePropertyManager("[{\"routeKeys\":\"*\",\"accountIds\":\"*\","
                + "\"maximumPoolSize\":\"5\"},{\"routeKeys\":\"basedata.sub\",\"accountIds\":\"*\",\"maximumPoolSize\":\"7\"}]");
        // basedata has no entry of its own and takes the root's 5; basedata.sub, asked afterwards,
        // still gets its own 7.
        assertEquals("5", manager.getProperty("a1", "basedata").getProperty("maximumPoolSize"));
        assertEquals("7", manager.getProperty("a1", "basedata.sub").getProperty("maximumPoolSize"));
    }

    /**
     * The management centre publishes a new password of an account's database in the configuration centre: the pool in
     * use opens its new connections with it, and the tenant listeners are told with the account's new data.
     */
    @Test
    void anAccountChangePublishedByTheMcReachesThePoolAndTheTenantListeners() throws Exception {
        TestZooKeeper.start();
        TestDB.use(TestDB.MARIADB);
        DB.execute(DBRoute.basedata, "/*dialect*/CREATE USER IF NOT EXISTS 'mcpw'@'%' IDENTIFIED BY 'old'");
        DB.execute(DBRoute.basedata, "/*dialect*/ALTER USER 'mcpw'@'%' IDENTIFIED BY 'old'");
        DB.execute(DBRoute.basedata, "/*dialect*/GRANT ALL ON test.* TO 'mcpw'@'%'");
        BlockingQueue<String> told = new LinkedBlockingQueue<>();
        // Only onTenantChanged records anything: each account of the change as
        // 'accountId:isSplittingRead'.
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo info) {
            }

            @Override
            public void onTenantAccountsAdded(TenantListenerInfo info) {
            }

            @Override
            public void onTenantChanged(TenantListenerInfo info) {
                info.getAccountList().forEach(a -> told.add(a.getAccountId() + ":" + a.isSplittingRead()));
            }
        });
        // tz's data is published before tz joins mc.tenant.ids, so the data exists when the tenant
        // appears.
        TestZooKeeper.publish("mc.tenant.tz.data", mcData("old", false));
        String ids = "[{\"tenantnumber\":\"" + TestDB.TENANT + "\"},{\"tenantnumber\":\"tz\"}]";
        TestZooKeeper.publish("mc.tenant.ids", ids);
        // Waits up to about ten seconds, 100 tries of 100 ms, until the published ids appear in
        // the system property, showing the configuration has arrived.
        for (int i = 0; i < 100 && !ids.equals(System.getProperty("mc.tenant.ids")); i++) {
            Thread.sleep(100);
        }
        try (AutoCloseable ctx = new RequestContextInfo("tz", "az").setupThreadRequestContext()) {
            // The first query, with password 'old', opens az's pool.
            assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
        }

        // The password changes on the server first; then the new data, with password 'new' and
        // dbreadonly true, must reach the listener as az:true.
        DB.execute(DBRoute.basedata, "/*dialect*/ALTER USER 'mcpw'@'%' IDENTIFIED BY 'new'");
        TestZooKeeper.publish("mc.tenant.tz.data", mcData("new", true));
        assertEquals("az:true", told.poll(10, TimeUnit.SECONDS));
        // The sessions of mcpw are the pool's open connections; killing them all forces the final
        // query onto a new connection, which can only log in with 'new'.
        List<Long> sessions = DB.query(DBRoute.basedata, "/*dialect*/SELECT id FROM information_schema.processlist "
                + "WHERE user = 'mcpw'", rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
        for (long id : sessions) {
            DB.execute(DBRoute.basedata, "/*dialect*/KILL " + id);
        }
        Thread.sleep(600);
        try (AutoCloseable ctx = new RequestContextInfo("tz", "az").setupThreadRequestContext()) {
            // Passes only if the pool opens its new connections with the changed password.
            assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
        }
    }

    /**
     * Builds management-centre data for account az on the MariaDB from the system properties,
     * logging in as mcpw with the given password; readOnly fills dbreadonly, which the listener
     * receives as isSplittingRead.
     */
    private static String mcData(String password, boolean readOnly) {
        return "[{\"datacenterid\":\"az\",\"dbreadonly\":\"" + readOnly + "\",\"instancelist\":[{\"routekey\":\"basedata\","
                + "\"readonly\":\"0\",\"dbtype\":\"MySQL\",\"dbip\":\"" + System.getProperty("mariadb.host", "127.0.0.1")
                + "\",\"dbport\":\"" + System.getProperty("mariadb.port", "3306") + "\",\"dbinsatnce\":\"test\","
                + "\"dbuser\":\"mcpw\",\"dbpassword\":\"" + password + "\"}]}]";
    }
}
