/*
 * A Counter that counts only while switched on: until start() is called, inc and dec are ignored
 * and getCount returns 0. stop() switches counting off and resets the LongAdder, so each start
 * begins again from zero.
 */
package kd.bos.db.pktemptable.metric.wrapper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import kd.bos.db.pktemptable.metric.MetricListener;
import kd.bos.metric.Counter;

/**
 * 动态计数器，判断是否启用后再进行计数
 */
public class DynamicCounterWrapper extends Counter implements MetricListener {
    private final AtomicBoolean enable = new AtomicBoolean(false);
    private final LongAdder counter = new LongAdder();

    public DynamicCounterWrapper() {
        // The base is built with null; every count this class reads or writes lives in the
        // LongAdder field.
        super(null);
    }

    @Override
    public void inc() {
        if (enable.get()) {
            counter.increment();
        }
    }

    public void inc(long value) {
        if (enable.get()) {
            counter.add(value);
        }
    }

    @Override
    public void dec() {
        if (enable.get()) {
            counter.decrement();
        }
    }

    public void dec(long value) {
        if (enable.get()) {
            counter.add(-value);
        }
    }

    /**
     * LongAdder sums its cells at call time, so updates made concurrently with this read may or
     * may not be included.
     */
    public long getCount() {
        if (enable.get()) {
            return counter.longValue();
        }
        return 0L;
    }

    @Override
    public final void start() {
        enable.set(true);
    }

    @Override
    public final void stop() {
        enable.set(false);
        counter.reset();
    }
}
