/*
 * Entry point returning the shared metric facade singleton; no new instance is created.
 */
package kd.bos.db.pktemptable.metric;

public class PKTempTableMetrics {

    public static PKTempTableMetric getDefault() {
        return PKTempTableMetricImpl.getInstance();
    }

}
