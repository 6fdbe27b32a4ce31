/*
 * Stand-in for the sharding engine: a per-thread hint for moving large IN lists into a temp table.
 */
package kd.bos.xdb.temptable.pk;

public final class PKTempTableHint {
    private final int threshold;

    private PKTempTableHint(int threshold) {
        this.threshold = threshold;
    }

    /**
     * The stand-in keeps no hint, since nothing in the code base sets one: always null.
     */
    public static PKTempTableHint get() {
        return null;
    }

    /**
     * The number of IN values above which a temp table is used.
     */
    public int getThreshold() {
        return threshold;
    }
}
