/*
 * Checks that a failed ensureInited for an unknown account on MariaDB is remembered: a second call
 * throws the identical KDException object, since assertSame compares references, not messages.
 */
package kd.bos.db.dbsystem;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.db.TestDB;
import kd.bos.exception.KDException;

class DBSystemTest {
    @Test
    void aFailedInitIsCachedForTheAccount() {
        TestDB.use(TestDB.MARIADB);
        KDException first = assertThrows(KDException.class, () -> DBSystem.ensureInited("no-such-account"));
        KDException again = assertThrows(KDException.class, () -> DBSystem.ensureInited("no-such-account"));
        assertSame(first, again);
    }
}
