/*
 * Wraps a metrics histogram, forwarding each update and count, and converts its snapshot to the
 * platform's Snapshot so callers never handle the library's types.
 */
package kd.bos.metric;

import kd.bos.metric.core.SnapshotWrapper;

/**
 * The distribution of values, kept in a metrics histogram.
 */
public class Histogram {
    private final com.codahale.metrics.Histogram histogram;

    public Histogram(com.codahale.metrics.Histogram histogram) {
        this.histogram = histogram;
    }

    public void update(int value) {
        histogram.update(value);
    }

    public long getCount() {
        return histogram.getCount();
    }

    /**
     * Each call takes a new library snapshot and wraps it fresh.
     */
    public Snapshot getSnapshot() {
        return new SnapshotWrapper(histogram.getSnapshot());
    }
}
