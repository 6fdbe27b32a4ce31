package kd.bos.db.pktemptable.metric.wrapper;

import kd.bos.metric.Snapshot;

/**
 * Copy of a histogram snapshot as an MXBean attribute. Each getter becomes an item of the
 * CompositeData that JMX clients see; costs are in milliseconds.
 */
public class JmxHistogramSnapshot {

    private final int size;

    private final long min;

    private final long max;

    private final double mean;

    private final double stdDev;

    private final double median;

    private final double p75;

    private final double p95;

    private final double p99;

    /**
     * Reads every statistic once, so the copy does not change when the histogram does.
     */
    public JmxHistogramSnapshot(Snapshot snapshot) {
        this.size = snapshot.size();
        this.min = snapshot.getMin();
        this.max = snapshot.getMax();
        this.mean = snapshot.getMean();
        this.stdDev = snapshot.getStdDev();
        this.median = snapshot.getValue(0.5);
        this.p75 = snapshot.getValue(0.75);
        this.p95 = snapshot.getValue(0.95);
        this.p99 = snapshot.getValue(0.99);
    }

    public int getSize() {
        return size;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    public double getMean() {
        return mean;
    }

    public double getStdDev() {
        return stdDev;
    }

    public double getMedian() {
        return median;
    }

    public double getP75() {
        return p75;
    }

    public double getP95() {
        return p95;
    }

    public double getP99() {
        return p99;
    }
}
