/*
 * Holds the process-wide counters and histograms for temp-table activity and publishes them over
 * JMX under kd.bos.db:name=PkTempTable. One instance is created eagerly and registers itself with
 * the platform MBean server in its constructor. A registration failure is only logged, and the
 * wrappers stay usable. PKTempTableMetricImpl hands the wrappers out so callers can record data,
 * while JMX readers go through the interface getters. Those getters snapshot the histograms and
 * read the configuration fresh. start and stop switch every wrapper on or off together.
 */
package kd.bos.db.pktemptable.metric;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import kd.bos.db.pktemptable.metric.wrapper.DynamicCounterWrapper;
import kd.bos.db.pktemptable.metric.wrapper.DynamicHistogramWrapper;
import kd.bos.db.pktemptable.metric.wrapper.JmxHistogramSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableMXBeanImpl implements PKTempTableMXBean, MetricListener {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableMXBeanImpl.class);

    /**
     * Eager singleton built during class initialisation, so JMX registration happens the first
     * time this class is used.
     */
    private static final PKTempTableMXBeanImpl INSTANCE = new PKTempTableMXBeanImpl();

    /**
     * Queue-size counters read by the four count attributes; timeCheckQueueCounter is reported as
     * the using-table count.
     */
    private final DynamicCounterWrapper tableQueueCounter = new DynamicCounterWrapper();

    private final DynamicCounterWrapper dropQueueCounter = new DynamicCounterWrapper();

    private final DynamicCounterWrapper reuseQueueCounter = new DynamicCounterWrapper();

    private final DynamicCounterWrapper timeCheckQueueCounter = new DynamicCounterWrapper();

    /**
     * Cost histograms fed through PKTempTableCostMetric and exposed as JmxHistogramSnapshot;
     * takeTableHistogram backs the GetTableCost attribute.
     */
    private final DynamicHistogramWrapper createTableHistogram = new DynamicHistogramWrapper();

    private final DynamicHistogramWrapper dropTableHistogram = new DynamicHistogramWrapper();

    private final DynamicHistogramWrapper truncateTableHistogram = new DynamicHistogramWrapper();

    private final DynamicHistogramWrapper takeTableHistogram = new DynamicHistogramWrapper();


    public static PKTempTableMXBeanImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Raw wrappers returned to the metric facade for updates; they are not declared in the MXBean
     * interface, so JMX does not expose them.
     */
    public DynamicCounterWrapper getTableQueueCounter() {
        return tableQueueCounter;
    }

    public DynamicCounterWrapper getDropQueueCounter() {
        return dropQueueCounter;
    }

    public DynamicCounterWrapper getReuseQueueCounter() {
        return reuseQueueCounter;
    }

    public DynamicCounterWrapper getTimeCheckQueueCounter() {
        return timeCheckQueueCounter;
    }

    /**
     * Public, but a second instance would hit InstanceAlreadyExistsException for the same
     * ObjectName; that is caught and logged, and the first instance stays registered.
     */
    public PKTempTableMXBeanImpl() {
        // register mbean
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            mbs.registerMBean(this, new ObjectName("kd.bos.db:name=PkTempTable"));
        } catch (Exception e) {
            log.warn("register PKTempTableMXBeanImpl MXBean error,msg:{}.", e.getMessage(), e);
        }
    }

    @Override
    public long getReadyTableSize() {
        return tableQueueCounter.getCount();
    }

    /**
     * Tables in use are tracked by the time-check queue, so this reports that counter.
     */
    @Override
    public long getUsingTableSize() {
        return timeCheckQueueCounter.getCount();
    }

    @Override
    public long getToDropTableSize() {
        return dropQueueCounter.getCount();
    }

    @Override
    public long getToReuseTableSize() {
        return reuseQueueCounter.getCount();
    }

    public DynamicHistogramWrapper getCreateTableHistogram() {
        return createTableHistogram;
    }

    public DynamicHistogramWrapper getDropTableHistogram() {
        return dropTableHistogram;
    }

    public DynamicHistogramWrapper getTruncateTableHistogram() {
        return truncateTableHistogram;
    }

    public DynamicHistogramWrapper getTakeTableHistogram() {
        return takeTableHistogram;
    }

    /**
     * Each read takes a new snapshot of the histogram, so the values reflect the moment of the JMX
     * request.
     */
    @Override
    public JmxHistogramSnapshot getCreateTableCost() {
        return new JmxHistogramSnapshot(createTableHistogram.getSnapshot());
    }

    @Override
    public JmxHistogramSnapshot getDropTableCost() {
        return new JmxHistogramSnapshot(dropTableHistogram.getSnapshot());
    }

    @Override
    public JmxHistogramSnapshot getTruncateTableCost() {
        return new JmxHistogramSnapshot(truncateTableHistogram.getSnapshot());
    }

    @Override
    public JmxHistogramSnapshot getGetTableCost() {
        return new JmxHistogramSnapshot(takeTableHistogram.getSnapshot());
    }

    /**
     * Built again on every read, so JMX shows configuration values as they are at that moment.
     */
    @Override
    public PKTempTableConfigSnapshot getConfig() {
        return PKTempTableConfigSnapshot.snapshot();
    }

    /**
     * Starts all eight wrappers, and stop mirrors it; in this code
     * PKTempTableMetricImpl.enableMetric is the caller.
     */
    @Override
    public void start() {
        tableQueueCounter.start();
        dropQueueCounter.start();
        reuseQueueCounter.start();
        timeCheckQueueCounter.start();
        createTableHistogram.start();
        dropTableHistogram.start();
        truncateTableHistogram.start();
        takeTableHistogram.start();
    }

    @Override
    public void stop() {
        tableQueueCounter.stop();
        dropQueueCounter.stop();
        reuseQueueCounter.stop();
        timeCheckQueueCounter.stop();
        createTableHistogram.stop();
        dropTableHistogram.stop();
        truncateTableHistogram.stop();
        takeTableHistogram.stop();
    }


}
