/*
 * Measures elapsed wall-clock milliseconds: newTimer returns a started timer, and cost reports the
 * time since the last start.
 */
package kd.bos.db.pktemptable.utils;

public class TimerUtil {

    private TimerUtil() {

    }

    public static Timer newTimer() {
        final Timer timer = new DefaultTimer();
        timer.start();
        return timer;
    }

    public interface Timer {

        void start();

        long cost();

    }

    private static class DefaultTimer implements Timer {

        private long start;

        @Override
        public void start() {
            this.start = System.currentTimeMillis();
        }

        @Override
        public long cost() {
            final long cost = System.currentTimeMillis() - this.start;
            // Clamped to 0 if the system clock moved backwards after start.
            return cost < 0 ? 0 : cost;
        }
    }
}
