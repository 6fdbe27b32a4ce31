/*
 * Stand-in for the sharding engine: date formats.
 */
package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * A new format each call, so a caller owns it.
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
