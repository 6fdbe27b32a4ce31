/*
 * Checks in memory that ArchiveRoute mappings redirect a single route for the thread and nest, and
 * how LogicArchiveRoute splits an archive key at its first dollar.
 */
package kd.bos.db.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.db.RequestContextInfo;

class ArchiveRouteTest {
    @Test
    void aMappingRedirectsItsRouteOnlyAndCloseRestoresTheOuterMapping() {
        // With no mapping open, a route maps to itself.
        assertEquals("basedata", ArchiveRoute.getMapRoute("basedata"));
        // Keys are trimmed and lower-cased both when mapped and when looked up, so ' BaseData '
        // and 'BASEDATA' both come out as 'basedata'.
        try (ArchiveRoute outer = ArchiveRoute.mapRoute(" BaseData ", "ARC1")) {
            assertEquals("arc1", ArchiveRoute.getMapRoute("BASEDATA"));
            assertEquals("log", ArchiveRoute.getMapRoute("log"));
            // An inner mapping of the same route hides the outer one; when it closes,
            // ArchiveRoute.get() returns the outer instance, not null.
            try (ArchiveRoute inner = ArchiveRoute.mapRoute("basedata", "arc2")) {
                assertEquals("arc2", ArchiveRoute.getMapRoute("basedata"));
            }
            assertSame(outer, ArchiveRoute.get());
            assertEquals("arc1", ArchiveRoute.getMapRoute("basedata"));
        }
        // After the outer mapping closes, nothing is mapped.
        assertNull(ArchiveRoute.get());
        assertEquals("basedata", ArchiveRoute.getMapRoute("basedata"));
    }

    @Test
    void aLogicArchiveKeySplitsAtTheFirstDollar() throws Exception {
        try (AutoCloseable ctx = new RequestContextInfo("t1", "a1").setupThreadRequestContext()) {
            // 'arc1$x$y' splits only at the first '$': key 'arc1' and suffix '$x$y', with the
            // dollar kept in the suffix.
            LogicArchiveRoute logic = LogicArchiveRoute.of("arc1$x$y");
            assertEquals("arc1", logic.getRealArchiveKey());
            assertEquals("$x$y", logic.getLogicSuffix());
            assertTrue(logic.isLogicArchiveRoute());
            assertFalse(logic.isCurrentArchive());

            // The current-archive route followed by a suffix still counts as current.
            assertTrue(LogicArchiveRoute.of(MCArchive.CURRENT_ARCHIVE_ROUTE + "$x").isCurrentArchive());
            // Without a dollar, the route is not a logic one and its suffix is the empty string.
            LogicArchiveRoute plain = LogicArchiveRoute.of("arc1");
            assertFalse(plain.isLogicArchiveRoute());
            assertEquals("", plain.getLogicSuffix());
        }
    }
}
