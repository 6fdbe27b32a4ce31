/*
 * Facade the temp-table code uses to record metrics: queue counters it updates directly, and cost
 * timers it closes around each timed operation.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.metric.Counter;

public interface PKTempTableMetric {

    void enableMetric(boolean enable);

    Counter tableQueueCounter();

    Counter useTimeCheckQueueCounter();

    Counter asyncDropQueueCounter();

    Counter asyncReuseQueueCounter();

    PKTempTableCostMetric createTable();

    PKTempTableCostMetric dropTable();

    PKTempTableCostMetric truncateTable();

    PKTempTableCostMetric getTable();

}
