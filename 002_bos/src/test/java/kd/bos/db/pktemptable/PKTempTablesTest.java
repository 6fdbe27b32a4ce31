package kd.bos.db.pktemptable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.TestDB;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.table.PKTempTableOperatorFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.TestZooKeeper;

class PKTempTablesTest {
    private static final DBRoute ROUTE = DBRoute.basedata;

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    static int count(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * 2500 values are over the IN threshold (2000), so SqlBuilder puts them in a temp table; the
     * 100-character strings are over big_string_length (80), so the table is made wider for them.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void hugeInListsGoThroughATempTable(String account) {
        TestDB.use(account);
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_pktemp_test");
        DB.execute(ROUTE, "CREATE TABLE t_pktemp_test (fid BIGINT NOT NULL, fnumber VARCHAR(120) NOT NULL)");
        List<Object[]> rows = new ArrayList<>();
        for (long i = 0; i < 3000; i++) {
            rows.add(new Object[] { i, number(i) });
        }
        DB.executeBatch(ROUTE, "INSERT INTO t_pktemp_test (fid, fnumber) VALUES (?, ?)", rows);
        Object[] ids = new Object[2500];
        Object[] numbers = new Object[2500];
        for (int i = 0; i < 2500; i++) {
            ids[i] = 2L * i;
            numbers[i] = number(2L * i + 1);
        }

        SqlBuilder byId = new SqlBuilder().append("SELECT COUNT(*) FROM t_pktemp_test WHERE").appendIn("fid", ids);
        assertEquals(1500, (int) DB.query(ROUTE, byId, rs -> rs.next() ? rs.getInt(1) : -1));
        SqlBuilder byNumber = new SqlBuilder().append("SELECT COUNT(*) FROM t_pktemp_test WHERE").appendIn("fnumber", numbers);
        assertEquals(1500, (int) DB.query(ROUTE, byNumber, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    /**
     * Large IN lists inside a MariaDB transaction that has read already: the temp table is filled on
     * another connection, which the transaction must see.
     * The old engine starts its heartbeat and crash cleaners on first use.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void largeInListsInsideAMariaDbTransaction(boolean newVersion) throws Exception {
        TestDB.use(TestDB.MARIADB);
        TestZooKeeper.publish("db.temptable.new_version", String.valueOf(newVersion));
        try {
            await(() -> PKTempTableConfig.isNewVersion() == newVersion);
            DB.execute(ROUTE, "DROP TABLE IF EXISTS t_pktemp_tx");
            DB.execute(ROUTE, "CREATE TABLE t_pktemp_tx (fid BIGINT NOT NULL)");
            List<Object[]> rows = new ArrayList<>();
            for (long i = 0; i < 3000; i++) {
                rows.add(new Object[] { i });
            }
            DB.executeBatch(ROUTE, "INSERT INTO t_pktemp_tx (fid) VALUES (?)", rows);
            try (TXHandle ignored = TX.required()) {
                assertEquals(3000, count("SELECT COUNT(*) FROM t_pktemp_tx"));
                assertEquals(3000, countIn(3000));
                assertEquals(2500, countIn(2500));
            }
        } finally {
            TestZooKeeper.publish("db.temptable.new_version", null);
            await(PKTempTableConfig::isNewVersion);
        }
        if (!newVersion) {
            assertTrue(Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("PKTempTableDBRegistryHeartbeatService")));
        }
    }

    private static int countIn(int size) {
        Object[] ids = new Object[size];
        for (int i = 0; i < size; i++) {
            ids[i] = (long) i;
        }
        SqlBuilder in = new SqlBuilder().append("SELECT COUNT(*) FROM t_pktemp_tx WHERE").appendIn("fid", ids);
        return DB.query(ROUTE, in, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * A 100-character number with a backslash in it, which PostgreSQL's COPY reads as an escape.
     */
    private static String number(long i) {
        StringBuilder sb = new StringBuilder(i + "\\");
        while (sb.length() < 100) {
            sb.append('x');
        }
        return sb.toString();
    }

    /**
     * A borrowed table is filled, cleared and closed; on close it is dropped in the background
     * together with its T_PKTEMP_META row.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aClosedTableIsDroppedWithItsMetaRow(String account) throws InterruptedException {
        TestDB.use(account);
        String name;
        try (kd.bos.db.pktemptable.PKTempTable table = PKTempTables.createPKString(ROUTE)) {
            name = table.getName();
            assertEquals(1, count("SELECT COUNT(*) FROM T_PKTEMP_META WHERE ftable_name = ?", name));
            table.insert(Arrays.asList("a", "b", "c"));
            assertEquals(3, count("SELECT COUNT(*) FROM " + name));
            table.clear();
            assertEquals(0, count("SELECT COUNT(*) FROM " + name));
        }
        await(() -> !DB.exitsTable(ROUTE, name)
                && count("SELECT COUNT(*) FROM T_PKTEMP_META WHERE ftable_name = ?", name) == 0);
    }

    /**
     * With local infile allowed, MySQL tables are filled by LOAD DATA; a tab, newline or backslash in
     * a value must arrive unchanged, and the load must not fall back (which switches it off).
     */
    @Test
    void mysqlLoadDataKeepsSpecialCharacters() {
        TestDB.use(TestDB.MARIADB);
        System.setProperty("db.mysql.allowLoadLocalInfile", "true");
        PKTempTableConfig.setMysqlUseLoadInfile(true);
        try (kd.bos.db.pktemptable.PKTempTable table = PKTempTables.createPKBigString(ROUTE)) {
            List<String> values = Arrays.asList("a\tb", "c\nd", "e\\f", "plain");
            table.insert(values);
            assertTrue(PKTempTableConfig.isMysqlUseLoadInfile());
            for (String value : values) {
                assertEquals(1, count("SELECT COUNT(*) FROM " + table.getName() + " WHERE FID = ?", value));
            }
        } finally {
            PKTempTableConfig.setMysqlUseLoadInfile(false);
            System.clearProperty("db.mysql.allowLoadLocalInfile");
        }
    }

    /**
     * valid() probes a table while the caller may be in a transaction; on PostgreSQL a failed
     * statement would abort that transaction, so the probe must run outside it.
     */
    @Test
    void probingAMissingTableLeavesTheCallersTransactionUsable() {
        TestDB.use(TestDB.PG);
        try (TXHandle ignored = TX.required()) {
            assertEquals(1, count("SELECT 1"));
            assertFalse(PKTempTableOperatorFactory.get(DBType.PostgreSQL).validTable(ROUTE, "TMP_NOT_THERE"));
            assertEquals(1, count("SELECT 1"));
        }
    }
}
