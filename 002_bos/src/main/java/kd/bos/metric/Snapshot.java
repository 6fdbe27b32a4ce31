/*
 * Declares the read-only view of a histogram's statistics at one moment; SnapshotWrapper supplies
 * it from the metrics library.
 */
package kd.bos.metric;

import java.io.OutputStream;

/**
 * The statistics of a histogram at one moment.
 */
public abstract class Snapshot {
    public abstract double getValue(double quantile);

    public abstract long[] getValues();

    public abstract int size();

    public abstract long getMax();

    public abstract double getMean();

    public abstract long getMin();

    public abstract double getStdDev();

    public abstract void dump(OutputStream output);
}
