/*
 * Generates ids under one class-wide lock, packing time, a worker number and a per-millisecond
 * sequence into a long. String ids are the same numbers in base 36, and getCreateTime shifts the
 * packing back out to recover the time.
 */
package kd.bos.id;

import java.util.Date;

import kd.bos.instance.Instance;

/**
 * Unique ids: 41 bits of milliseconds since 2020-01-01 UTC, 10 bits of the instance and 12 bits of sequence.
 */
public class ID {
    private static final long EPOCH = 1577836800000L;
    private static final int WORKER_BITS = 10;
    private static final int SEQUENCE_BITS = 12;
    /**
     * The instance id's hash has its sign bit cleared and is taken modulo 1024, giving 0..1023;
     * different instance ids may map to the same number.
     */
    private static final long WORKER = (Instance.getInstanceId().hashCode() & 0x7fffffff) % (1L << WORKER_BITS);
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static long lastTime;
    private static long sequence;

    public static synchronized long genLongId() {
        long now = System.currentTimeMillis();
        // If the clock steps back, lastTime is reused so ids keep increasing instead of repeating.
        if (now < lastTime) {
            now = lastTime;
        }
        if (now == lastTime) {
            // Within one millisecond the sequence counts up to 4095. When it wraps to 0 the method
            // spins until the clock passes lastTime, which allows at most 4096 ids per
            // millisecond.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                while (now <= lastTime) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0;
        }
        lastTime = now;
        // Example: 5 ms after EPOCH, worker 3 and sequence 2 give 5<<22 | 3<<12 | 2 = 20971520 +
        // 12288 + 2 = 20983810.
        return ((now - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER << SEQUENCE_BITS) | sequence;
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return longTo36Radix(genLongId());
    }

    public static String[] genStringIds(int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId();
        }
        return ids;
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36);
    }

    public static Date getCreateTime(long id) {
        return new Date((id >>> (WORKER_BITS + SEQUENCE_BITS)) + EPOCH);
    }

    public static Date getCreateTime(String id) {
        // This is the inverse of genStringId; a string that is not base 36 throws
        // NumberFormatException.
        return getCreateTime(Long.parseLong(id, 36));
    }
}
