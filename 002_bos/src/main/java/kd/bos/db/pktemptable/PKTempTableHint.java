/*
 * Holds a per-thread big-string key length. Each hint remembers the hint that was active on the
 * thread when it was built, and closing it puts that one back, so hints opened in nested
 * try-with-resources blocks restore each other in turn.
 */
package kd.bos.db.pktemptable;

/**
 * 使用此类可以控制PKTempTable的具体配置。
 * </p>
 * 目前此类应用场景有如下几种：
 * <ul>
 * <li>控制大字符串PK的最大长度</li>
 * </ul>
 */
public class PKTempTableHint implements AutoCloseable {
    private final int bigStringLength;
    private final PKTempTableHint parent;

    PKTempTableHint(int bigStringLength) {
        this.bigStringLength = bigStringLength;
        this.parent = PKTempTableHints.get();
    }

    @Override
    public void close() {
        PKTempTableHints.clear();
        if (parent != null) {
            PKTempTableHints.set(parent);
        }
    }

    public int getBigStringLength() {
        return this.bigStringLength;
    }
}
