/*
 * Adapts a metrics-library snapshot to the platform's Snapshot by forwarding every method
 * unchanged. Values, quantiles, statistics and the dump output are exactly the library's.
 */
package kd.bos.metric.core;

import java.io.OutputStream;

import kd.bos.metric.Snapshot;

/**
 * A {@link Snapshot} read from a metrics snapshot.
 */
public class SnapshotWrapper extends Snapshot {
    private final com.codahale.metrics.Snapshot snapshot;

    public SnapshotWrapper(com.codahale.metrics.Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    @Override
    public double getValue(double quantile) {
        // The quantile goes to the library unchanged, so its range rules apply.
        return snapshot.getValue(quantile);
    }

    @Override
    public long[] getValues() {
        // Returns whatever array the library hands back; the wrapper adds no copy of its own.
        return snapshot.getValues();
    }

    @Override
    public int size() {
        return snapshot.size();
    }

    @Override
    public long getMax() {
        return snapshot.getMax();
    }

    @Override
    public double getMean() {
        return snapshot.getMean();
    }

    @Override
    public long getMin() {
        return snapshot.getMin();
    }

    @Override
    public double getStdDev() {
        return snapshot.getStdDev();
    }

    @Override
    public void dump(OutputStream output) {
        snapshot.dump(output);
    }
}
