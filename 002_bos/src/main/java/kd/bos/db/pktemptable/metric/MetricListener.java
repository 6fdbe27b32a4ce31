/*
 * Start and stop contract for metric components that can be switched on and off.
 */
package kd.bos.db.pktemptable.metric;

public interface MetricListener {

    void start();

    void stop();

}
