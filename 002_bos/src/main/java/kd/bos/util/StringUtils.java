package kd.bos.util;

/**
 * String checks.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Whether the string is an optionally signed whole number.
     */
    public static boolean isNumericString(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }
}
