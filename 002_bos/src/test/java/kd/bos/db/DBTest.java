/*
 * Runs the DB facade against a MariaDB and a PostgreSQL account chosen through TestDB. The tests
 * cover plain and batched writes, transactions rolled back on purpose, error codes, nested query
 * timeouts, typed and peeking data sets, prepared statements and batches, extracted dialect SQL,
 * catalog reads, id generation and SQL logging. Each parameterized test runs once per account and
 * starts with setUp, which rebuilds t_db_test on the basedata route; names() reads a column back
 * for the assertions. Connection bookkeeping is checked through the requested and returned counts
 * of TX.getStat() inside transactions.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.tx.TX;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

/**
 * The tests share one table and one route, so they rely on setUp recreating the table rather than
 * on the order they run in.
 */
class DBTest {
    private static final DBRoute ROUTE = DBRoute.basedata;

    /**
     * Selects the account before the first statement, then drops and recreates the table and its
     * index. Every test therefore starts from an empty table, whatever an earlier run left behind.
     * The primary key on fid is what the duplicate-key checks rely on.
     */
    private static void setUp(String account) {
        TestDB.use(account);
        DB.execute(ROUTE, "DROP TABLE IF EXISTS t_db_test");
        DB.execute(ROUTE, "CREATE TABLE t_db_test (fid BIGINT NOT NULL, fname VARCHAR(50), fqty DECIMAL(10,2), "
                + "CONSTRAINT pk_db_test PRIMARY KEY (fid))");
        DB.execute(ROUTE, "CREATE INDEX idx_db_test_name ON t_db_test (fname)");
    }

    /**
     * Collects column 1 of every row as strings; the callback's list becomes DB.query's return
     * value.
     */
    private static List<String> names(String sql, Object... params) {
        return DB.query(ROUTE, sql, params, rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        });
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void statementsWriteAndReadInsideAndOutsideATransaction(String account) {
        setUp(account);
        assertEquals(1, DB.update(ROUTE, "INSERT INTO t_db_test (fid, fname) VALUES (?, ?)", new Object[] { 1L, "a" }));
        // Two parameter rows in one batch give one update count each: {1, 1}.
        assertArrayEquals(new int[] { 1, 1 }, DB.executeBatch(ROUTE, "INSERT INTO t_db_test (fid, fname) VALUES (?, ?)",
                Arrays.asList(new Object[] { 2L, "b" }, new Object[] { 3L, "c" })));
        try (TXHandle h = TX.required()) {
            DB.update(ROUTE, "UPDATE t_db_test SET fname = 'x' WHERE fid = 1");
            assertTrue(DB.execute(ROUTE, "DELETE FROM t_db_test WHERE fid = ?", new Object[] { 2L }));
            assertEquals(Arrays.asList("c", "x"), names("SELECT fname FROM t_db_test ORDER BY fname"));
            // Marking rollback makes closing the handle undo both the update to 'x' and the
            // delete, so the next check sees a, b, c again.
            h.markRollback();
        }
        assertEquals(Arrays.asList("a", "b", "c"), names("SELECT fname FROM t_db_test ORDER BY fname"));
        // TOP 1 is written in the same form for both accounts. With fid > 1 ordered by fid, the
        // one row expected is fid 2, 'b'.
        assertEquals(Arrays.asList("b"), names("SELECT TOP 1 fname FROM t_db_test WHERE fid > ? ORDER BY fid", 1L));
        try (TXHandle h = TX.required()) {
            DB.update(ROUTE, "DELETE FROM t_db_test");
            // The transaction has deleted every row but not committed. queryAlone is expected to
            // count all three rows, so its query must not see this transaction's uncommitted
            // delete.
            assertEquals(3, (int) DB.queryAlone(() -> names("SELECT fname FROM t_db_test").size()));
            h.markRollback();
        }
    }

    /**
     * A write made outside a transaction while a large select is open keeps its own connection's auto-commit.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aWriteInsideAnOpenSelectIsKept(String account) {
        setUp(account);
        DB.update(ROUTE, "INSERT INTO t_db_test (fid, fname) VALUES (1, 'a')");
        // The insert happens while the select's result set is still being handled; reading by fid
        // afterwards must give a, then b.
        DB.query(ROUTE, "SELECT fid, fname FROM t_db_test", rs -> DB.update(ROUTE,
                "INSERT INTO t_db_test (fid, fname) VALUES (2, 'b')"));
        assertEquals(Arrays.asList("a", "b"), names("SELECT fname FROM t_db_test ORDER BY fid"));
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void failuresReachTheCallerWithTheirCode(String account) {
        setUp(account);
        DB.update(ROUTE, "INSERT INTO t_db_test (fid) VALUES (1)");
        // Inserting fid 1 twice breaks the primary key; the expected KDException code is
        // sQLDuplicateKey on both accounts.
        assertEquals(BosErrorCode.sQLDuplicateKey, assertThrows(KDException.class,
                () -> DB.update(ROUTE, "INSERT INTO t_db_test (fid) VALUES (1)")).getErrorCode());
        // The batch repeats fid 2 within itself. The later read of fid values expects only 1, so
        // no row of the failed batch may remain.
        assertEquals(BosErrorCode.sQLDuplicateKey, assertThrows(KDException.class, () -> DB.executeBatch(ROUTE,
                "INSERT INTO t_db_test (fid) VALUES (?)", Arrays.asList(new Object[] { 2L }, new Object[] { 2L })))
                .getErrorCode());
        assertEquals(Arrays.asList("1"), names("SELECT fid FROM t_db_test"));
        assertEquals(BosErrorCode.sQLTableNotExist, assertThrows(KDException.class,
                () -> names("SELECT fname FROM t_db_no_such_table")).getErrorCode());
        // The dialect marker sends the sleep call as written for each database; replace('3', '1')
        // later turns the 3-second sleep into a 1-second one.
        String sleep = TestDB.PG.equals(account) ? "/*dialect*/SELECT pg_sleep(3)" : "/*dialect*/SELECT SLEEP(3)";
        try (QueryTimeout outer = DB.timeout(60)) {
            // While it is open, the inner 1-second timeout applies instead of the outer 60, so the
            // 3-second sleep fails with sQLRWTimeOut. Once the inner one closes, the 60-second
            // limit is back and the 1-second sleep returns its row.
            try (QueryTimeout inner = DB.timeout(1)) {
                assertEquals(BosErrorCode.sQLRWTimeOut, assertThrows(KDException.class,
                        () -> DB.query(ROUTE, sleep, rs -> rs.next())).getErrorCode());
            }
            assertTrue((Boolean) DB.query(ROUTE, sleep.replace('3', '1'), rs -> rs.next()));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void dataSetsAreTypedAndReleaseTheirConnectionWhenClosed(String account) {
        setUp(account);
        // The fqty values are a double, an Integer and an Integer, all written into the DECIMAL
        // column.
        DB.executeBatch(ROUTE, "INSERT INTO t_db_test (fid, fname, fqty) VALUES (?, ?, ?)",
                Arrays.asList(new Object[] { 1L, "a", 1.5 }, new Object[] { 2L, "b", 2 }, new Object[] { 3L, "c", 3 }));
        List<String> read = new ArrayList<>();
        try (TXHandle h = TX.required()) {
            DataSet ds = DB.queryDataSet("test", ROUTE, "SELECT fid, fname, fqty FROM t_db_test WHERE fid < ? ORDER BY fid",
                    new Object[] { 3L });
            // BIGINT is expected to come back as LongType and DECIMAL as BigDecimalType.
            assertEquals(DataType.LongType, ds.getRowMeta().getField(0).getDataType());
            assertEquals(DataType.BigDecimalType, ds.getRowMeta().getField(2).getDataType());
            for (Row row : ds) {
                read.add(row.getLong(0) + row.getString(1));
            }
            ds.close();
            // After close, the one connection the data set took is counted as returned: requested
            // 1, returned 1.
            assertEquals(1, TX.getStat().getRequestedConnection());
            assertEquals(1, TX.getStat().getReturnedConnection());
        }
        // fid < 3 keeps rows 1 and 2; a long plus a string gives "1a" and "2b".
        assertEquals(Arrays.asList("1a", "2b"), read);

        // Peeks 2 rows ahead. The data set taken afterwards must still yield all three names,
        // including the two already peeked.
        PeekingDataSet peeking = DBExt.queryPeekingDataSet("test", ROUTE, "SELECT fname FROM t_db_test ORDER BY fid",
                null, 2, null);
        assertEquals(2, peeking.getPeekingValues().size());
        try (DataSet all = peeking.getDataSet()) {
            List<String> names = new ArrayList<>();
            all.forEach(r -> names.add(r.getString(0)));
            assertEquals(Arrays.asList("a", "b", "c"), names);
        }
        try (DataSet ds = DBExt.queryDataSet("test", ROUTE, "SELECT fname FROM t_db_test WHERE fid = 3", null, null)) {
            assertEquals("c", ds.iterator().next().getString(0));
        }
        // Builds a row meta with a second field, fnone, that the query does not select, and sets a
        // mapping on fname.
        QueryMeta meta = new QueryMeta();
        Field fname = new Field("fname", DataType.StringType);
        meta.setRowMeta(new RowMeta(new Field[] { fname, new Field("fnone", DataType.StringType) }));
        meta.setTransFunction(fname, v -> "x" + v);
        try (DataSet ds = DB.queryDataSet("test", ROUTE, "SELECT fname FROM t_db_test WHERE fid = 3", null, meta)) {
            // the query has no second column: the driver's error reaches the reader as it is
            assertTrue(assertThrows(RuntimeException.class, () -> ds.iterator().next()).getCause() instanceof SQLException);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void preparedBatchesAndStatementsOwnTheirConnection(String account) throws SQLException {
        setUp(account);
        try (PreparedBatch batch = DB.prepareBatch(ROUTE, "INSERT INTO t_db_test (fid, fname) VALUES (?, ?)")) {
            batch.setParams(new Object[] { 1L, "a" });
            batch.addBatch();
            batch.setParams(new Object[] { 2L, "b" });
            batch.addBatch();
            // Two rows added to the prepared batch give one update count each.
            assertArrayEquals(new int[] { 1, 1 }, batch.executeBatch());
        }
        PreparedStatement ps = DB.prepareStatement(ROUTE, "UPDATE t_db_test SET fname = ? WHERE fid = ?");
        ps.setString(1, "z");
        ps.setLong(2, 2L);
        assertEquals(1, ps.executeUpdate());
        ps.close();
        // Closing the statement is expected to close the connection it came with; getConnection
        // must still answer after the close.
        assertTrue(ps.getConnection().isClosed());
        assertEquals(Arrays.asList("a", "z"), names("SELECT fname FROM t_db_test ORDER BY fid"));
        try (TXHandle h = TX.required()) {
            // PostgreSQL's driver refuses the unterminated literal while preparing
            if (TestDB.PG.equals(account)) {
                assertThrows(KDException.class, () -> DB.prepareStatement(ROUTE, "SELECT 'a"));
            }
            assertThrows(KDException.class, () -> DB.queryDataSet("test", ROUTE, "SELECT fname FROM t_db_no_such_table"));
            // Failed prepares and queries inside the transaction must give back every connection
            // they took, so the two counts must match.
            assertEquals(TX.getStat().getRequestedConnection(), TX.getStat().getReturnedConnection());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void extractedQueriesComeBackInTheDialectAndRun(String account) throws SQLException {
        setUp(account);
        DB.update(ROUTE, "INSERT INTO t_db_test (fid, fname) VALUES (1, 'a')");
        List<ExtractQuery> queries = DB.extractQuery(ROUTE, "SELECT TOP 1 fname FROM t_db_test WHERE fid = ?",
                new Object[] { 1L });
        ExtractQuery q = queries.get(0);
        // TOP 1 comes back rewritten for the dialect as a dialect-marked SELECT containing LIMIT
        // 1, for both accounts.
        assertTrue(q.getSql().startsWith("/*dialect*/SELECT fname"));
        assertTrue(q.getSql().contains("LIMIT 1"));
        java.sql.Connection con;
        try (java.sql.ResultSet rs = DBImpl.getInstance().queryExtracted(q.getDBRoute(), q.getSql(), q.getParams(),
                kd.bos.trace.Tracer.create("DB", "test"))) {
            // The connection is captured while the result set is open, so it can be checked after
            // the try block closes the result set.
            con = rs.getStatement().getConnection();
            assertTrue(rs.next());
            assertEquals("a", rs.getString(1));
        }
        // Closing the extracted result set is expected to close its connection too.
        assertTrue(con.isClosed());
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void theCatalogIsReadWhateverTheCaseOfTheNames(String account) {
        setUp(account);
        // a table of the same name in another schema is not the route's
        DB.execute(ROUTE, "/*dialect*/CREATE SCHEMA IF NOT EXISTS t_db_other");
        DB.execute(ROUTE, "/*dialect*/CREATE TABLE IF NOT EXISTS t_db_other.t_db_test (fid BIGINT, fname VARCHAR(50), fqty DECIMAL(10,2))");
        assertEquals(TestDB.PG.equals(account) ? DBType.PostgreSQL : DBType.MySQL, DB.getDBType(ROUTE));
        // Table, column and index names are passed in upper case on purpose; the lookups must
        // still find the lower-case objects.
        assertTrue(DB.exitsTable(ROUTE, "T_DB_TEST"));
        assertFalse(DB.exitsTable(ROUTE, "T_DB_NO_SUCH_TABLE"));
        assertTrue(DB.getTables(ROUTE).stream().anyMatch("t_db_test"::equalsIgnoreCase));
        // Names are lower-cased before comparing, so the check holds whatever case each database
        // reports.
        assertEquals(Arrays.asList("fid"), lower(DB.getPrimaryKeys(ROUTE, "T_DB_TEST")));
        assertEquals(Arrays.asList("fid", "fname", "fqty"), lower(DB.getColumnNames(ROUTE, "T_DB_TEST")));
        assertEquals(3, DB.getFieldInfo(ROUTE, "T_DB_TEST").size());
        assertTrue(DB.existColumn(ROUTE, "T_DB_TEST", "FNAME"));
        // fid is NOT NULL as the primary key, while fname has no constraint.
        assertFalse(DB.columnIsNullable(ROUTE, "t_db_test", "fid"));
        assertTrue(DB.columnIsNullable(ROUTE, "t_db_test", "fname"));
        assertTrue(DB.exitsIndex(ROUTE, "t_db_test", "IDX_DB_TEST_NAME"));
        assertTrue(DB.getIndexInfo(ROUTE, "t_db_test").stream()
                .anyMatch(i -> i.getIndexName().equalsIgnoreCase("idx_db_test_name")
                        && i.getIndexFieldInfo().get(0).getFieldName().equalsIgnoreCase("fname")));
        assertEquals("test", DB.getDatabaseName(ROUTE));
        assertTrue(DB.isUseTheSameDatabase("basedata", "basedata.sub"));
    }

    private static List<String> lower(List<String> names) {
        List<String> ret = new ArrayList<>();
        names.forEach(n -> ret.add(n.toLowerCase()));
        return ret;
    }

    @Test
    void idsAreUniqueAndIntIdsAreRefused() {
        long[] ids = DB.genLongIds("t", 1000);
        assertEquals(1000, Arrays.stream(ids).distinct().count());
        // A global id and a per-type id, drawn one after the other, are expected to differ.
        assertNotEquals(DB.genGlobalLongId(), DB.genLongId("t"));
        assertEquals(5, Arrays.stream(DB.genStringIds("t", 5)).distinct().count());
        // Int ids are not offered: both the single form and the batch form throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> DB.genIntId("t"));
        assertThrows(UnsupportedOperationException.class, () -> DB.genIntIds("t", 2));
    }

    @Test
    void theSqlLoggerAndTheStatSeeEveryStatement() {
        TestDB.use(TestDB.MARIADB);
        List<String> logged = new ArrayList<>();
        // The logger and the output flag are global settings, so the finally block below resets
        // both before other tests run.
        DB.setSqlLogger((sql, params) -> logged.add(sql + Arrays.toString(params)));
        DB.setSqlOut(true);
        try (DBStat stat = DBStat.start()) {
            DB.query(ROUTE, "SELECT ?", new Object[] { 7 }, rs -> null);
            assertTrue(DB.isSqlOut());
            // The stat records the SQL text with its placeholder, while the logger entry checked
            // below carries the parameter values: SELECT ?[7].
            assertEquals(Arrays.asList("SELECT ?"), stat.getSQLList());
        } finally {
            DB.setSqlLogger(null);
            DB.setSqlOut(false);
        }
        assertEquals(Arrays.asList("SELECT ?[7]"), logged);
    }
}
