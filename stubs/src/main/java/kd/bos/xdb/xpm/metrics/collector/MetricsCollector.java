/*
 * Stand-in for the sharding engine: collecting the metrics of one operation.
 */
package kd.bos.xdb.xpm.metrics.collector;

/**
 * The stand-in collects nothing.
 */
public final class MetricsCollector implements AutoCloseable {

    private MetricsCollector() {
    }

    public static MetricsCollector createCollector() {
        return new MetricsCollector();
    }

    @Override
    public void close() {
    }
}
