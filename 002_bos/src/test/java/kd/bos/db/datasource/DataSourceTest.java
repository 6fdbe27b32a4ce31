package kd.bos.db.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.TestDB;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;

class DataSourceTest {
    @Test
    void anAccountConfiguredByXmlIsServed() {
        TestDB.use(TestDB.XML);
        assertEquals(DBType.MySQL, DB.getDBType(DBRoute.basedata));
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
    }

    @ParameterizedTest
    @CsvSource({ "hikari, 2, HikariProxyConnection", "dbcp, 3, URL=jdbc:mariadb:", "druid, 4, ConnectionProxyImpl" })
    void poolsOfEachTypeOpenServeAndClose(String type, int loadFactor, String pooledConnection) throws Exception {
        System.setProperty("datasource.config", "datasource.type=" + type);
        String account = "pool-" + type;
        DBConfig config = DBConfig.of(TestDB.TENANT, account, "basedata", DBType.MySQL,
                System.getProperty("mariadb.host", "127.0.0.1"), Integer.getInteger("mariadb.port", 3306), "test", null,
                System.getProperty("mariadb.user", "root"), System.getProperty("mariadb.password", ""), null,
                loadFactor, false);
        DBConfig.__replaceDataCenter(Collections.singletonList(config));
        TestDB.use(account);
        int pools = DataSourceMXBeanImpl.get().getDataSourcePoolCount();
        assertEquals(1, (int) DB.query(DBRoute.basedata, "SELECT 1", rs -> rs.next() ? rs.getInt(1) : 0));
        assertEquals(pools + 1, DataSourceMXBeanImpl.get().getDataSourcePoolCount());
        try (DelegateConnection con = (DelegateConnection) TX.__getConnection("basedata", false)) {
            assertTrue(con.getRef().contains(pooledConnection), con.getRef());
        }
        DBConfig.__replaceDataCenter(Collections.singletonList(config));
        assertEquals(pools, DataSourceMXBeanImpl.get().getDataSourcePoolCount());
        System.clearProperty("datasource.config");
    }
}
