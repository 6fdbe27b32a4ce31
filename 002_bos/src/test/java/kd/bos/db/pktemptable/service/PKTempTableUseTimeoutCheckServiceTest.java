/*
 * Drives the use-timeout check of PKTempTableUseTimeoutCheckService directly. Two TimedOutTable
 * instances, both reporting a borrow time two hours back, are registered, and the scheduled body
 * doTask is invoked by reflection. The test then asserts that the second table was closed although
 * closing the first threw. TimedOutTable is a minimal AbstractPKTempTable: its close either throws
 * or sets a flag that isClosed reports, and its other members return fixed values or do nothing.
 */
package kd.bos.db.pktemptable.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;

class PKTempTableUseTimeoutCheckServiceTest {
    /**
     * The check closes the tables whose use timed out; a table that fails to close must not stop it, since it runs on a
     * schedule that an escaping exception cancels.
     */
    @Test
    void aTableThatFailsToCloseDoesNotStopTheCheck() throws Exception {
        PKTempTableUseTimeoutCheckService checker = new PKTempTableUseTimeoutCheckService();
        TimedOutTable failing = new TimedOutTable(true);
        TimedOutTable next = new TimedOutTable(false);
        checker.register(failing);
        checker.register(next);
        // the body of the scheduled check
        Method doTask = PKTempTableUseTimeoutCheckService.class.getDeclaredMethod("doTask");
        // Without setAccessible, invoking a doTask that is not reachable from this class would
        // throw IllegalAccessException.
        doTask.setAccessible(true);
        // If doTask let the IllegalStateException escape, invoke would wrap it in an
        // InvocationTargetException and the test would fail here rather than at the assertion.
        doTask.invoke(checker);
        assertTrue(next.isClosed());
    }

    /**
     * A table borrowed two hours ago, so its use has timed out.
     */
    private static class TimedOutTable extends AbstractPKTempTable {
        private final boolean failToClose;
        private boolean closed;

        TimedOutTable(boolean failToClose) {
            this.failToClose = failToClose;
        }

        @Override
        public void close(boolean deleteThisVersion) {
            // The failing instance throws on every close, so the check has to handle the error per
            // table to get on to the next one.
            if (failToClose) {
                throw new IllegalStateException("drop failed");
            }
            closed = true;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public LocalDateTime getBorrowTime() {
            // Recomputed on each call, so the borrow time stays two hours before now however long
            // the test takes.
            return LocalDateTime.now().minusHours(2);
        }

        @Override
        public RequestContextInfo getContext() {
            return new RequestContextInfo("t1", "timeout");
        }

        @Override
        public int getVersion() {
            return 0;
        }

        @Override
        public String getVersionFieldName() {
            return "FVERSION";
        }

        @Override
        public boolean isReuseInTx() {
            return false;
        }

        @Override
        public String getName() {
            return "TMP_TIMEOUT";
        }

        @Override
        public void insert(Collection<?> pks) {
        }

        @Override
        public DBRoute getRoute() {
            return DBRoute.basedata;
        }

        @Override
        public PKTempTableType getType() {
            return PKTempTableType.LONG;
        }

        @Override
        public void clear() {
        }

        @Override
        public void close() {
            // Sends the no-argument close through close(false), so a failing table throws on
            // either path.
            close(false);
        }

        @Override
        public String getPKFieldName() {
            return "FID";
        }
    }
}
