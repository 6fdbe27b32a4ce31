/*
 * The timer is created with the object and close() records its cost into the histogram, so
 * try-with-resources measures the enclosed block.
 */
package kd.bos.db.pktemptable.metric;

import kd.bos.db.pktemptable.utils.TimerUtil;
import kd.bos.metric.Histogram;

public class PKTempTableCostMetric implements AutoCloseable {

    private final TimerUtil.Timer timer = TimerUtil.newTimer();

    private final Histogram histogram;

    public PKTempTableCostMetric(Histogram histogram) {
        this.histogram = histogram;
    }

    @Override
    public void close() {
        // Recording failures are swallowed so that metrics never break the timed operation.
        try {
            histogram.update((int) timer.cost());
        } catch (Exception ignore) {
        }
    }

}
