/*
 * Default facade that forwards to the PKTempTableMXBeanImpl singleton, so recorded values are the
 * same ones JMX reports. Counters are returned as the shared wrappers. Each cost call returns a
 * new PKTempTableCostMetric bound to the matching histogram, and it must be closed when the
 * operation ends.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.metric.Counter;

public class PKTempTableMetricImpl implements PKTempTableMetric {

    private final static PKTempTableMetricImpl INSTANCE = new PKTempTableMetricImpl();

    /**
     * Fetching the MXBean singleton here forces its class initialisation, which registers the JMX
     * bean.
     */
    private final PKTempTableMXBeanImpl metricMXBean = PKTempTableMXBeanImpl.getInstance();

    public static PKTempTableMetricImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Switches all wrappers on or off at once; there is no toggle for a single metric.
     */
    @Override
    public void enableMetric(boolean enable) {
        if (enable) {
            metricMXBean.start();
        } else {
            metricMXBean.stop();
        }
    }

    @Override
    public Counter tableQueueCounter() {
        return metricMXBean.getTableQueueCounter();
    }

    @Override
    public Counter useTimeCheckQueueCounter() {
        return metricMXBean.getTimeCheckQueueCounter();
    }

    @Override
    public Counter asyncDropQueueCounter() {
        return metricMXBean.getDropQueueCounter();
    }

    @Override
    public Counter asyncReuseQueueCounter() {
        return metricMXBean.getReuseQueueCounter();
    }

    @Override
    public PKTempTableCostMetric createTable() {
        return new PKTempTableCostMetric(metricMXBean.getCreateTableHistogram());
    }

    @Override
    public PKTempTableCostMetric dropTable() {
        return new PKTempTableCostMetric(metricMXBean.getDropTableHistogram());
    }

    @Override
    public PKTempTableCostMetric truncateTable() {
        return new PKTempTableCostMetric(metricMXBean.getTruncateTableHistogram());
    }

    @Override
    public PKTempTableCostMetric getTable() {
        return new PKTempTableCostMetric(metricMXBean.getTakeTableHistogram());
    }
}
