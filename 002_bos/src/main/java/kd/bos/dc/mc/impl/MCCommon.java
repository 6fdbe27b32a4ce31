/*
 * Converts a loosely typed value to Long: a Long is returned as is, an Integer is widened, and a
 * numeric string is parsed. Null, a non-numeric string or any other type yields null.
 */
package kd.bos.dc.mc.impl;

import java.util.Objects;

import kd.bos.util.StringUtils;

public class MCCommon {
    public static Long getLongObject(Object obj) {

        Long returnObj = null;
        if (Objects.nonNull(obj)) {
            if (obj instanceof Long) {
                returnObj = (Long) obj;
            } else if (obj instanceof Integer) {
                returnObj = ((Integer) obj).longValue();
            } else if (obj instanceof String) {
                if (StringUtils.isNumericString((String) obj)) {
                    returnObj = Long.parseLong((String) obj);
                }
            }
        }
        return returnObj;
    }
}
