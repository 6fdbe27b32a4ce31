/*
 * Management interface whose getters become read-only JMX attributes: four table counts, four cost
 * histograms as snapshots, and the current configuration.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.db.pktemptable.metric.wrapper.JmxHistogramSnapshot;

public interface PKTempTableMXBean {

    long getReadyTableSize();

    long getUsingTableSize();

    long getToDropTableSize();

    long getToReuseTableSize();

    JmxHistogramSnapshot getGetTableCost();

    JmxHistogramSnapshot getCreateTableCost();

    JmxHistogramSnapshot getDropTableCost();

    JmxHistogramSnapshot getTruncateTableCost();

    PKTempTableConfigSnapshot getConfig();

}
