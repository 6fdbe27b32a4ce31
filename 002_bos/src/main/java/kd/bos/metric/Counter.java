package kd.bos.metric;

/**
 * A count that goes up and down, kept in a metrics counter.
 */
public class Counter {
    private final com.codahale.metrics.Counter counter;

    public Counter(com.codahale.metrics.Counter counter) {
        this.counter = counter;
    }

    public void inc() {
        counter.inc();
    }

    public void dec() {
        counter.dec();
    }

    public long getCount() {
        return counter.getCount();
    }
}
