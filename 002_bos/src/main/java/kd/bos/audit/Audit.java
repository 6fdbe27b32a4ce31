/*
 * Times operations and logs them while auditing is switched on by a system property. audit() takes
 * the start time and returns an Auditable whose close() passes the elapsed time to auditDirect,
 * which writes one log line. When auditing is off, the shared NONE is returned and closing it does
 * nothing.
 */
package kd.bos.audit;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Audit of operations: while {@code audit.enable} (or {@code audit.enable.<name>}) is true, each audited operation is
 * logged with its cost.
 */
public class Audit {
    private static final Log log = LogFactory.getLog(Audit.class);
    private static final Auditable NONE = () -> {
    };

    public static boolean isEnable() {
        return Boolean.getBoolean("audit.enable");
    }

    public static boolean isEnable(String name) {
        return isEnable() || Boolean.getBoolean("audit.enable." + name);
    }

    public static Auditable audit(String name, Object... args) {
        if (!isEnable(name)) {
            return NONE;
        }
        long start = System.currentTimeMillis();
        // One run, so count is 1 and both totalCost and maxCost are the time from the audit call
        // to close.
        return () -> auditDirect(name, 1, System.currentTimeMillis() - start, System.currentTimeMillis() - start, args);
    }

    public static void auditDirect(String name, long count, long totalCost, long maxCost, Object... args) {
        if (isEnable(name)) {
            log.info("audit {}: count={}, totalCost={}ms, maxCost={}ms, {}", name, count, totalCost, maxCost,
                    Arrays.toString(args));
        }
    }
}
