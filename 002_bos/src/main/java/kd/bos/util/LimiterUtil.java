package kd.bos.util;

/**
 * State that the limiters depend on.
 */
public class LimiterUtil {
    /**
     * Whether the system has finished booting. This engine is a library loaded by a running program, so it has.
     */
    public static boolean isSystemBootFinish() {
        return true;
    }
}
