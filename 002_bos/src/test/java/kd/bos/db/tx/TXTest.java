/*
 * Tests the TX transaction API on MariaDB and PostgreSQL against a freshly recreated t_tx_test
 * table. Writes go through TX.__getConnection and so join whatever transaction the thread has
 * open. committed() reads on a separate connection from __getAloneConnection, so it sees only
 * committed rows. The cases cover commit and rollback of required scopes, independent requiresNew
 * scopes, and nested scopes rolled back on their own. They also cover joined scopes ending with
 * their root, the order of commit listener events, archive-mapped routes refusing writes,
 * connection reuse inside a transaction, and checkLeak ending transactions left open.
 */
package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.db.TestDB;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.UnmodifiableArchiveDataException;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

class TXTest {
    private static final String ROUTE = "basedata";

    /**
     * Recreates the table empty, so every case counts from zero rows.
     */
    private static void setUp(String account) throws SQLException {
        TestDB.use(account);
        exec("DROP TABLE IF EXISTS t_tx_test");
        exec("CREATE TABLE t_tx_test (fid INT NOT NULL)");
    }

    private static void exec(String sql) throws SQLException {
        // Inside a transaction, closing con does not release the shared connection; it stays open
        // until the transaction ends, as aTransactionKeepsItsPooledConnectionUntilItEnds shows.
        try (Connection con = TX.__getConnection(ROUTE, false); Statement st = con.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    private static void insert(int id) throws SQLException {
        exec("INSERT INTO t_tx_test (fid) VALUES (" + id + ")");
    }

    /**
     * The rows committed so far, read outside the thread's transaction; the KSQL TOP is translated on the way.
     */
    private static List<Integer> committed() throws SQLException {
        List<Integer> ids = new ArrayList<>();
        // TOP 100 is more than any case inserts, so the list always holds every committed row.
        try (Connection con = TX.__getAloneConnection(ROUTE, false, null); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT TOP 100 fid FROM t_tx_test ORDER BY fid")) {
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void requiredCommitsOrRollsBackItsStatementsTogether(String account) throws SQLException {
        setUp(account);
        try (TXHandle h = TX.required()) {
            insert(1);
            insert(2);
            // Nothing is visible while the scope is open. Closing it without commit or
            // markRollback commits 1 and 2, as the next block's result shows.
            assertEquals(Arrays.asList(), committed());
        }
        try (TXHandle h = TX.required()) {
            insert(3);
            // An explicit commit makes 1, 2 and 3 visible at once, and the handle stays usable for
            // further work.
            h.commit();
            assertEquals(Arrays.asList(1, 2, 3), committed());
            insert(4);
            // markRollback discards only insert 4, made after the commit, so 1, 2 and 3 remain.
            h.markRollback();
        }
        assertEquals(Arrays.asList(1, 2, 3), committed());
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void writesToARouteMappedToItsArchiveNeedTheSkipContext(String account) throws SQLException {
        setUp(account);
        try (ArchiveRoute route = ArchiveRoute.mapRoute(ROUTE, "basedata_archive")) {
            // While the route is mapped to basedata_archive, a connection requested with false is
            // refused and one requested with true is granted.
            assertThrows(UnmodifiableArchiveDataException.class, () -> TX.__getConnection(ROUTE, false));
            TX.__getConnection(ROUTE, true).close();
            // The skip variant grants a connection with false despite the archive mapping.
            try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(ROUTE, false)) {
                assertFalse(con.isClosed());
            }
        }
        // Closing the ArchiveRoute removes the mapping; getConnection then hands out a connection
        // with auto-commit off.
        try (Connection con = TX.getConnection(ROUTE, false)) {
            assertFalse(con.getAutoCommit());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void requiresNewIsIndependentAndNestedRollsBackOnlyItsOwnWork(String account) throws SQLException {
        setUp(account);
        try (TXHandle outer = TX.required()) {
            insert(1);
            try (TXHandle inner = TX.requiresNew()) {
                // requiresNew runs apart from the outer transaction and commits when closed, so 2
                // is visible while 1 is still pending.
                insert(2);
            }
            assertEquals(Arrays.asList(2), committed());
            try (TXHandle nested = TX.nested()) {
                insert(3);
                // Rolls back only insert 3; the outer work and the later nested insert 4 are kept.
                nested.markRollback();
            }
            try (TXHandle nested = TX.nested()) {
                insert(4);
            }
        }
        // 1 and 4 commit with the outer transaction, 2 committed on its own, and 3 was rolled
        // back.
        assertEquals(Arrays.asList(1, 2, 4), committed());
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aJoinedRequiredEndsWithItsRootAndListenersHearTheOutcome(String account) throws SQLException {
        setUp(account);
        List<String> events = new ArrayList<>();
        CommitListener listener = new CommitListener() {
            @Override
            public void preCommit() {
                events.add("preCommit");
            }

            @Override
            public void onCommitted() {
                events.add("committed");
            }

            @Override
            public void onRollbacked() {
                events.add("rollbacked");
            }

            @Override
            public void onEnded(boolean rollbacked) {
                events.add("ended:" + rollbacked);
            }
        };
        try (TXHandle outer = TX.required()) {
            // Attaches the listener to the transaction now open on the thread, here the outer one.
            TX.addCommitListener(listener);
            // A required inside a required joins the outer transaction, so closing it commits
            // nothing and fires no listener event.
            try (TXHandle joined = TX.required()) {
                insert(1);
            }
            assertEquals(Arrays.asList(), committed());
            assertTrue(events.isEmpty());
        }
        assertEquals(Arrays.asList(1), committed());
        try (TXHandle h = TX.required()) {
            TX.addCommitListener(listener);
            insert(2);
            h.markRollback();
        }
        // A commit fires preCommit, committed, then ended:false. A rollback fires rollbacked then
        // ended:true, with no preCommit.
        assertEquals(Arrays.asList("preCommit", "committed", "ended:false", "rollbacked", "ended:true"), events);
        assertEquals(Arrays.asList(1), committed());
    }

    /**
     * A listener failing after the commit fails the end, but the transaction stays committed.
     */
    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aListenerFailingAfterTheCommitLeavesItCommitted(String account) throws SQLException {
        setUp(account);
        List<Boolean> ended = new ArrayList<>();
        // The listener's IllegalStateException escapes when the handle closes, and assertThrows
        // catches it as a RuntimeException.
        assertThrows(RuntimeException.class, () -> {
            try (TXHandle h = TX.required()) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        throw new IllegalStateException("listener");
                    }

                    @Override
                    public void onEnded(boolean rollbacked) {
                        ended.add(rollbacked);
                    }
                });
                insert(1);
            }
        });
        // onEnded still ran, with false, after onCommitted threw.
        assertEquals(Arrays.asList(false), ended);
        assertEquals(Arrays.asList(1), committed());
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void aTransactionKeepsItsPooledConnectionUntilItEnds(String account) throws SQLException {
        setUp(account);
        Connection outside = TX.__getConnection(ROUTE, false);
        outside.close();
        assertTrue(outside.isClosed());

        DelegateConnection first;
        try (TXHandle h = TX.required()) {
            // Inside a transaction each request returns a DelegateConnection over one pooled
            // connection. Closing the wrapper does not close that connection.
            first = (DelegateConnection) TX.__getConnection(ROUTE, false);
            first.close();
            DelegateConnection second = (DelegateConnection) TX.__getConnection(ROUTE, false);
            second.close();
            // Both requests wrap the same underlying connection.
            assertEquals(first.getRef(), second.getRef());
            assertFalse(first.isClosed());
            // Two connection requests are counted, but they belong to a single transaction.
            assertEquals(2, TX.getStat().getRequestedConnection());
            assertEquals(1, TX.getStat().getTXCount());
        }
        // Only the end of the transaction closes the connection the caller had already closed.
        assertTrue(first.isClosed());
    }

    @ParameterizedTest
    @ValueSource(strings = { TestDB.MARIADB, TestDB.PG })
    void checkLeakEndsOpenTransactionsAndReportsThem(String account) throws SQLException {
        setUp(account);
        // The handle is neither kept nor closed, so the transaction stays open on the thread.
        TX.required();
        insert(1);
        // A second unclosed scope is opened on top of the first.
        TX.notSupported();
        // checkLeak throws KDException with transactionLeak and leaves the thread outside any
        // transaction, as the next assertion checks.
        KDException e = assertThrows(KDException.class, TX::checkLeak);
        assertEquals(BosErrorCode.transactionLeak, e.getErrorCode());
        assertFalse(TX.inTX());
    }
}
