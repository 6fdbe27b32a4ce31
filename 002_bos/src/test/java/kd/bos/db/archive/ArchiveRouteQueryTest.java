/*
 * Runs archive reads against the live PostgreSQL account pg. Before all tests it starts the test
 * ZooKeeper and sets archive settings for entity ar_bill as system properties. It then adds route
 * arc1 to the account and creates t_arq on basedata and t_arq$x on arc1, each holding row 1 with a
 * different fname. Each check uses that fname to tell which table a basedata query really read.
 * After all tests the settings are cleared, both tables are dropped and the archive configs are
 * loaded again.
 */
package kd.bos.db.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.TestDB;
import kd.bos.db.archive.configchanged.DBArchiveConfigInfo;
import kd.bos.db.archive.configchanged.DBArchiveConfigNotifier;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.util.TestZooKeeper;

/**
 * Archives as the archive module's settings give them (account "pg": basedata on PostgreSQL's database test, the
 * archive route arc1 on its database postgres): a SELECT under the logic archive route arc1$x reads the logic archive
 * table there; a reload of an entity without a main table; and the privacy switch.
 */
class ArchiveRouteQueryTest {
    /**
     * Every property set in setUp, listed so tearDown can clear each one.
     */
    private static final String[] SETTINGS = { "archive.entities", "archive.entity.ar_bill.configs",
            "archive.entity.ar_bill.maintable" };
    private static final DBRoute ARC1 = DBRoute.of("arc1");

    @BeforeAll
    static void setUp() throws Exception {
        TestZooKeeper.start();
        System.setProperty("archive.entities", "ar_bill");
        // A config for t_arq on archive route arc1 with logic table t_arq$x and suffix 1, holding
        // a child config for t_arq_e joined to it on fid.
        System.setProperty("archive.entity.ar_bill.configs", "[{\"table\":\"t_arq\",\"logicTable\":\"t_arq$x\","
                + "\"archiveRoute\":\"arc1\",\"suffix\":1,\"primaryKey\":\"fid\",\"children\":[{\"table\":\"t_arq_e\","
                + "\"logicTable\":\"t_arq_e$x\",\"joinField\":\"fid\",\"parentField\":\"fid\","
                + "\"primaryKey\":\"fentryid\"}]}]");
        System.setProperty("archive.entity.ar_bill.maintable", "t_arq$x");

        TestDB.use(TestDB.PG);
        // Replaces the data-centre list with one entry, route arc1 of account pg, on the
        // PostgreSQL server's database postgres; basedata uses database test, so the two routes
        // are separate databases.
        DBConfig.__replaceDataCenter(Collections.singletonList(DBConfig.of(TestDB.TENANT, TestDB.PG, "arc1",
                DBType.PostgreSQL, System.getProperty("pg.host", "127.0.0.1"), Integer.getInteger("pg.port", 5432),
                "postgres", null, System.getProperty("pg.user", "postgres"), System.getProperty("pg.password", ""),
                null, 1, false)));
        // The fname marks the source: 'current' only in the basedata table, 'archived' only in the
        // archive route's table.
        table(DBRoute.basedata, "t_arq", "current");
        table(ARC1, "t_arq$x", "archived");
        // Loads the archive configs from the properties set above and requires two, so a broken
        // setting fails here rather than inside a test.
        assertEquals(2, DBArchiveRuntime.get().loadArchiveConfigs(true));
    }

    @AfterAll
    static void tearDown() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        // Sets account pg on the thread again, so both DROPs below reach the pg databases.
        TestDB.use(TestDB.PG);
        DB.execute(DBRoute.basedata, "DROP TABLE IF EXISTS t_arq");
        DB.execute(ARC1, "DROP TABLE IF EXISTS t_arq$x");
        // Reloaded after the properties were cleared, so the runtime reflects the cleared
        // settings.
        DBArchiveRuntime.get().loadArchiveConfigs(true);
    }

    /**
     * Drops and recreates the table and inserts row fid 1 with the given name, so every run starts
     * from known contents.
     */
    private static void table(DBRoute route, String table, String name) {
        DB.execute(route, "DROP TABLE IF EXISTS " + table);
        DB.execute(route, "CREATE TABLE " + table + " (fid BIGINT NOT NULL, fname VARCHAR(20))");
        DB.update(route, "INSERT INTO " + table + " (fid, fname) VALUES (1, '" + name + "')");
    }

    private static String name() {
        // Always asks basedata for t_arq by name; which table answers depends on any route mapping
        // open on the thread. Returns null when no row has fid 1.
        return DB.query(DBRoute.basedata, "SELECT fname FROM t_arq WHERE fid = ?", new Object[] { 1L },
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void aSelectUnderALogicArchiveRouteReadsTheLogicTableOnTheArchiveDatabase() {
        TestDB.use(TestDB.PG);
        // While the mapping is open, basedata maps to arc1$x: the query runs on arc1 and its '$x'
        // suffix turns t_arq into t_arq$x; after close the current table answers again.
        try (ArchiveRoute route = ArchiveRoute.mapRoute("basedata", "arc1$x")) {
            assertEquals("archived", name());
        }
        assertEquals("current", name());
    }

    @Test
    void aReloadOfAnEntityWithoutAMainTableRemovesNothing() throws Exception {
        TestDB.use(TestDB.PG);
        // The queue lets the test wait for the reload notice rather than sleep for a fixed time.
        BlockingQueue<DBArchiveConfigInfo> received = new LinkedBlockingQueue<>();
        DBArchiveConfigNotifier.registerReloadArchiveConfigListener(received::add);
        // ar_none has no archive settings, so it has no main table.
        DBArchiveManager.get().notifyReloadArchiveConfig("ar_none");
        // the engine's listener, registered before, has run when this one is told
        assertEquals("ar_none", received.poll(10, TimeUnit.SECONDS).getEntityName());
        // Both configs found under ar_bill's logic table t_arq$x are still there after another
        // entity's reload.
        assertEquals(2, DBArchiveManager.get().getArchiveConfigProvider().getConfigs("t_arq$x").size());
    }

    @Test
    void privacyIsOnWhenPrivacycenterEnableIsTrue() {
        // Setting the property turns privacy on; it is cleared in finally so a failed assertion
        // leaves no property behind, and the check after it shows privacy off again.
        System.setProperty("privacycenter.enable", "true");
        try {
            assertTrue(PrivacyDataCenterManager.isEnable());
        } finally {
            System.clearProperty("privacycenter.enable");
        }
        assertFalse(PrivacyDataCenterManager.isEnable());
    }
}
