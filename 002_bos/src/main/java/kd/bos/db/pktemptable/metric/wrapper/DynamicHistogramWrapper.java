/*
 * A Histogram that records values only while started, backed by a Codahale Histogram with an
 * exponentially decaying reservoir. While stopped, update is ignored, getCount returns 0 and
 * getSnapshot returns one shared, empty, all-zero snapshot; while started, the inner snapshot is
 * wrapped in SnapshotWrapper. Unlike the counter wrapper, stop() does not reset the inner
 * histogram, so values recorded before a stop show up again after the next start.
 */
package kd.bos.db.pktemptable.metric.wrapper;

import com.codahale.metrics.ExponentiallyDecayingReservoir;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.metric.MetricListener;
import kd.bos.metric.Histogram;
import kd.bos.metric.Snapshot;
import kd.bos.metric.core.SnapshotWrapper;

/**
 * 动态直方图，判断是否启用后再进行更新
 */
public class DynamicHistogramWrapper extends Histogram implements MetricListener {
    private final AtomicBoolean enable = new AtomicBoolean(false);
    /**
     * Kept across stop and start; the decaying reservoir weights recent samples more heavily, so
     * old values fade out of snapshots over time.
     */
    private com.codahale.metrics.Histogram inner = new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir());

    public DynamicHistogramWrapper() {
        super(null);
    }

    @Override
    public void update(int value) {
        if (enable.get()) {
            inner.update(value);
        }
    }

    public long getCount() {
        if (enable.get()) {
            return inner.getCount();
        }
        return 0L;
    }

    public Snapshot getSnapshot() {
        if (enable.get()) {
            return new SnapshotWrapper(inner.getSnapshot());
        }
        return MockSnapshot.INSTANCE;
    }

    @Override
    public final void start() {
        enable.set(true);
    }

    @Override
    public final void stop() {
        enable.set(false);
    }

    /**
     * Shared snapshot returned while disabled: size 0, every statistic 0, no values, and dump
     * writes nothing.
     */
    static class MockSnapshot extends Snapshot {
        public static final MockSnapshot INSTANCE = new MockSnapshot();

        public double getValue(double v) {
            return 0;
        }

        public long[] getValues() {
            return new long[0];
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public long getMax() {
            return 0L;
        }

        @Override
        public double getMean() {
            return 0.0;
        }

        @Override
        public long getMin() {
            return 0L;
        }

        @Override
        public double getStdDev() {
            return 0.0;
        }

        public void dump(OutputStream outputStream) {
        }
    }
}
