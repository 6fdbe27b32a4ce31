/*
 * Tests pooled temp tables and the crash clean of PKTempTableDBRegistry on MariaDB and PostgreSQL.
 * The pool test fills a borrowed PK_LONG table and releases it. It waits until the pool reports no
 * active tables, then expects the next borrow to get the same table name with no rows left. The
 * crash test writes a t_pktemp_instance row with suffix ZZ and a heartbeat 300 minutes old, and
 * creates a table ending in that suffix. It then runs every clear the registry returns for crashed
 * instances and expects both the table and the row to be gone.
 */
package kd.bos.db.temptable.pk.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.TestDB;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.pool.PKTempTablePool;
import kd.bos.db.temptable.pk.pool.PKTempTablePoolFactory;
import kd.bos.db.temptable.pk.registry.db.DBInstanceClear;
import kd.bos.db.temptable.pk.registry.db.PKTempTableDBRegistry;

/**
 * The old engine, which runs when db.temptable.new_version is false: pooled tables and the crash
 * clean of the DB registry (t_pktemp_instance).
 */
class PKTempTablePoolObjectTest {
    private static final DBRoute ROUTE = DBRoute.basedata;


    private static int count(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * A released table is truncated and goes back to the pool, which hands it out again next.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aReleasedTableIsEmptiedAndBorrowedAgain(String account) throws InterruptedException {
        TestDB.use(account);
        PKTempTablePoolObject first = new PKTempTablePoolObject(ROUTE, PKTempTableType.PK_LONG);
        String name = first.getTable();
        first.insert(Arrays.asList(1L, 2L, 3L));
        assertEquals(3, count("SELECT COUNT(*) FROM " + name));
        first.release();

        PKTempTablePool pool = PKTempTablePoolFactory.getOrCreatePool(ROUTE, PKTempTableType.PK_LONG);
        // The release is not finished when release() returns. Waiting up to about 30 seconds for
        // getActiveNum to reach 0 lets the next borrow pick this table.
        for (int i = 0; i < 300 && pool.getActiveNum() > 0; i++) {
            Thread.sleep(100);
        }
        PKTempTablePoolObject second = new PKTempTablePoolObject(ROUTE, PKTempTableType.PK_LONG);
        try {
            // The same name shows the pool reused the released table, and zero rows show the
            // release emptied it.
            assertEquals(name, second.getTable());
            assertEquals(0, count("SELECT COUNT(*) FROM " + name));
        } finally {
            // Released in finally, so a failed assertion does not leave the table out of the pool.
            second.release();
        }
    }

    /**
     * An instance whose heartbeat is older than heartbeat_minute * timeout_cycle_interval (120 min)
     * has crashed: the tables with its suffix are dropped and its row removed.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void theTablesOfACrashedInstanceAreDropped(String account) {
        TestDB.use(account);
        PKTempTableDBRegistry registry = PKTempTableDBRegistry.getInstance();
        String crashed = "pktemp-test-crashed";
        String table = "TEMP_A1_ZZ";
        // 300 minutes is well past the 120-minute crash limit, so the instance counts as crashed.
        Timestamp old = Timestamp.valueOf(LocalDateTime.now().minusMinutes(300));
        // Clearing any earlier row first means a rerun starts with exactly one row for this
        // instance.
        DB.execute(ROUTE, "DELETE FROM t_pktemp_instance WHERE FInstanceId = ?", new Object[] { crashed });
        DB.execute(ROUTE, "INSERT INTO t_pktemp_instance (FInstanceId, FTableSuffix, FCreateTime, FLastHeartbeatTime) "
                + "VALUES (?, ?, ?, ?)", new Object[] { crashed, "ZZ", old, old });
        // Dropping before creating lets the test rerun when a failed run left the table behind.
        PKTempTableUtil.dropPKTable(table, ROUTE);
        PKTempTableUtil.createPKTable(ROUTE, PKTempTableType.PK_LONG, table);
        assertTrue(DB.exitsTable(ROUTE, table));

        // The list may include clears for other crashed instances as well; all of them run, but
        // only this instance's table and row are checked.
        for (DBInstanceClear clear : registry.getCrashInstancesClear()) {
            clear.clear();
        }

        assertFalse(DB.exitsTable(ROUTE, table));
        assertEquals(0, count("SELECT COUNT(*) FROM t_pktemp_instance WHERE FInstanceId = ?", crashed));
    }
}
