/*
 * Runs the KsqlTempTableImpl API end to end on MariaDB and PostgreSQL. It creates a long-key table
 * on the basedata route and fills it with three ids. It counts rows through the name the service
 * reports, then releases the table and waits for it to disappear.
 */
package kd.bos.db.temptable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.TestDB;
import kd.bos.ksql.temptable.KsqlTempTable;

class KsqlTempTableImplTest {

    /**
     * The old temp-table API hands the work to the new engine (db.temptable.new_version defaults to
     * true): the table it gives is filled, named and, once released, dropped.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void theOldApiFillsAndReleasesATableOfTheNewEngine(String account) throws InterruptedException {
        TestDB.use(account);
        KsqlTempTable service = new KsqlTempTableImpl();
        Object table = service.createPKLong("basedata");
        String name = service.getTempTableName(table);
        service.insert(table, Arrays.asList(5L, 6L, 7L));
        // Of 5, 6 and 7, only 6 and 7 satisfy FID > 5, hence 2.
        assertEquals(2, (int) DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM " + name + " WHERE FID > 5",
                rs -> rs.next() ? rs.getInt(1) : -1));
        service.release(table);
        // The table is dropped some time after release, so the loop polls every 100 ms for at most
        // 300 tries, about 30 seconds, before the final assertion.
        for (int i = 0; i < 300 && DB.exitsTable(DBRoute.basedata, name); i++) {
            Thread.sleep(100);
        }
        assertFalse(DB.exitsTable(DBRoute.basedata, name));
    }
}
