package kd.bos.db.pktemptable.utils;

/**
 * 忽略结果
 */
public final class DiscardUtil {
    /**
     * Both discard methods do nothing; calls only mark intent.
     */
    private DiscardUtil() {
    }

    /**
     * 表明有意忽略该返回值
     *
     * @param result   变量
     */
    public static void discard(Object result) {
        // Do nothing.
    }

    /**
     * 表明有意忽略返回值
     */
    public static void discard() {
        // Do nothing.
    }
}
