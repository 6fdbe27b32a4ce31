/*
 * Keeps the current PKTempTableHint in a thread-local slot. newHint checks the length, builds a
 * hint that captures the previous slot value as its parent, and installs it; the hint's close
 * empties the slot and reinstates that parent. PKTempTableConfig.getBigStringLength reads the slot
 * to size big-string keys.
 */
package kd.bos.db.pktemptable;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ThreadLocals;

public final class PKTempTableHints {
    static final ThreadLocal<PKTempTableHint> hintThreadLocal = ThreadLocals.create();

    private PKTempTableHints() {

    }

    /**
     * 设置并获取PTM配置，bigStringLength须大于0且不超过最大大字符串长度(默认1000，包含该值)
     *
     * @param bigStringLength 临时表大字符类型主键长度
     */
    public static PKTempTableHint newHint(int bigStringLength) {
        // The accepted range is 1 up to the current maximum, inclusive: with the maximum at 1000,
        // a request of 1000 passes while 0 or 1001 throws.
        if (bigStringLength <= 0 || bigStringLength > PKTempTableConfig.getMaxBigStringLength()) {
            throw new KDException(BosErrorCode.bOS, new Object[]{"Parameter bigStringLength is out of range 0-" + PKTempTableConfig.getMaxBigStringLength()});
        }
        PKTempTableHint hint = new PKTempTableHint(bigStringLength);
        set(hint);
        return hint;
    }

    public static PKTempTableHint get() {
        return hintThreadLocal.get();
    }

    static void set(PKTempTableHint hint) {
        hintThreadLocal.set(hint);
    }

    static void clear() {
        hintThreadLocal.remove();
    }
}
