package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Trace and span ids: 64 random bits, as 16 lower-case hex digits.
 */
public class TraceIdUtil {
    public static String createTraceIdString() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0);
        String hex = Long.toHexString(id);
        return "0000000000000000".substring(hex.length()) + hex;
    }
}
