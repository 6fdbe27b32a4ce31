package kd.bos.db.pktemptable.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.TestDB;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

class PKTempTableClearServiceTest {
    private static final DBRoute ROUTE = DBRoute.basedata;

    private static int metaRows(String name) {
        return DB.query(ROUTE, "SELECT COUNT(*) FROM T_PKTEMP_META WHERE ftable_name = ?", new Object[] { name }, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * A table left by a node that died is known only by its T_PKTEMP_META row; once the row is older
     * than table_clear_timeout_minute (240), the clear task drops the table and the row, and leaves
     * younger tables alone.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void expiredTablesOfADeadNodeAreDropped(String account) throws InterruptedException {
        TestDB.use(account);
        // the service creates T_PKTEMP_META
        PKTempTables.createPKLong(ROUTE).close();
        String dead = "TMP_ADEAD" + account.toUpperCase();
        DB.execute(ROUTE, "DROP TABLE IF EXISTS " + dead);
        DB.execute(ROUTE, "DELETE FROM T_PKTEMP_META WHERE ftable_name = ?", new Object[] { dead });
        DB.execute(ROUTE, "CREATE TABLE " + dead + " (FID BIGINT, FVERSION INT NOT NULL)");
        PKTempTableMetaUtils.insert(ROUTE, dead, LocalDateTime.now().minusMinutes(300));
        String young = "TMP_AYOUNG" + account.toUpperCase();
        DB.execute(ROUTE, "DROP TABLE IF EXISTS " + young);
        DB.execute(ROUTE, "DELETE FROM T_PKTEMP_META WHERE ftable_name = ?", new Object[] { young });
        DB.execute(ROUTE, "CREATE TABLE " + young + " (FID BIGINT, FVERSION INT NOT NULL)");
        PKTempTableMetaUtils.insert(ROUTE, young, LocalDateTime.now().minusMinutes(30));

        // a clear worker runs the task on its own thread, under the context the task carries
        Thread worker = new Thread(new PKTempTableClearService.ClearTask(new PKTempTableRuntimeContext.Context(
                RequestContextInfo.get(), ROUTE, PKTempTableOperatorFactory.get(DB.getDBType(ROUTE)))));
        worker.start();
        worker.join();

        assertFalse(DB.exitsTable(ROUTE, dead));
        assertEquals(0, metaRows(dead));
        assertTrue(DB.exitsTable(ROUTE, young));
        assertEquals(1, metaRows(young));
        DB.execute(ROUTE, "DROP TABLE " + young);
        DB.execute(ROUTE, "DELETE FROM T_PKTEMP_META WHERE ftable_name = ?", new Object[] { young });
    }
}
