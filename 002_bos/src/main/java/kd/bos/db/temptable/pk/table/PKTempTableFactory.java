/*
 * Chooses and builds a PK temp table for a route and key type. Each public method checks the
 * new-version switch in the pktemptable config. When it is on, the method wraps a table from
 * PKTempTables in a PKTempTableAdapter. When it is off, it makes sure the clear service is started
 * and then, inside a trace span, builds a pooled or unpooled table depending on the temptable
 * config.
 */
package kd.bos.db.temptable.pk.table;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.db.pktemptable.adapter.PKTempTableAdapter;
import kd.bos.db.temptable.pk.PKTempTable;
import kd.bos.db.temptable.pk.cleaner.PKTempTableClearService;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public final class PKTempTableFactory {
    public static PKTempTable createPKLong(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_LONG) : createOldVersionPKTempTable(route, PKTempTableType.PK_LONG);
    }

    public static PKTempTable createPKString(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_STRING) : createOldVersionPKTempTable(route, PKTempTableType.PK_STRING);
    }

    public static PKTempTable createPKBigString(DBRoute route) {
        return isNewVersion() ? createNewVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING) : createOldVersionPKTempTable(route, PKTempTableType.PK_BIGSTRING);
    }

    /**
     * Each PKTempTableType maps to the matching PKTempTables factory method, so a new type needs
     * its own case here.
     */
    private static PKTempTable createNewVersionPKTempTable(DBRoute route, PKTempTableType type) {
        switch (type) {
            case PK_LONG:
                return new PKTempTableAdapter(PKTempTables.createPKLong(route));
            case PK_STRING:
                return new PKTempTableAdapter(PKTempTables.createPKString(route));
            case PK_BIGSTRING:
                return new PKTempTableAdapter(PKTempTables.createPKBigString(route));
            default:
                throw new UnsupportedOperationException("Unknown PKTempTableType: " + type.name());
        }
    }

    private static PKTempTable createOldVersionPKTempTable(DBRoute route, PKTempTableType type) {
        PKTempTableClearService.ensureStarted();
        try (TraceSpan ts = Tracer.create("temptable.get", "temptable.get")) {
            // The no-pool setting selects a table that makes its own table object per instance;
            // otherwise a table is borrowed from the shared pool for this route and type. The
            // trace span closes once the constructor returns.
            return PKTempTableConfig.isNoPool()
                    ? new PKTempTableUnPoolObject(route, type)
                    : new PKTempTablePoolObject(route, type);
        }
    }

    /**
     * Reads the config class in kd.bos.db.pktemptable.config, not the imported PKTempTableConfig,
     * which only decides between pooled and unpooled.
     */
    private static boolean isNewVersion() {
        return kd.bos.db.pktemptable.config.PKTempTableConfig.isNewVersion();
    }
}
