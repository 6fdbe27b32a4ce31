/*
 * Checks DBRoute's key handling. The tests expect of() to ignore surrounding spaces and case and
 * to return the same shared instance. They expect a key's parent to be its part before the first
 * dot, and table route keys to match table names whatever their spacing or case.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class DBRouteTest {
    @Test
    void ofNormalisesKeysToTheSharedRoutes() {
        assertSame(DBRoute.basedata, DBRoute.of(" BaseData "));
        assertSame(DBRoute.of("bos.x.y"), DBRoute.of("BOS.X.Y"));
        assertEquals("", DBRoute.of(null).getRouteKey());
    }

    @Test
    void parentIsTheKeyBeforeTheFirstDot() {
        assertSame(DBRoute.of("bos"), DBRoute.of("bos.xxx.xdb").parent());
        assertNull(DBRoute.basedata.parent());
    }

    @Test
    void tableRouteKeysIgnoreTheFormOfTheTableName() {
        DBRoute route = new DBRoute("fi").setTableRouteKey(" T_GL_Voucher ", "fi.gl");
        assertEquals("fi.gl", route.getTableRouteKey("t_gl_voucher"));
        assertEquals("fi", route.getTableRouteKey("t_other"));
    }
}
