package kd.bos.trace.instrument.druid;

import java.util.concurrent.atomic.AtomicReference;

import com.alibaba.druid.filter.stat.StatFilterContextListenerAdapter;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Reports each SQL statement that Druid's stat filter has timed, while tracing is on, as a trace
 * span (type druid, name execute) tagged with the SQL, its cost and its error.
 */
public class DruidStatFilterContextListener extends StatFilterContextListenerAdapter {

    /**
     * A listener is registered with Druid's global stat context for every Druid pool, and each one
     * receives every event; only the first one reports, so a statement is reported once.
     */
    private static final AtomicReference<DruidStatFilterContextListener> reporter = new AtomicReference<>();

    public DruidStatFilterContextListener() {
        reporter.compareAndSet(null, this);
    }

    @Override
    public void executeAfter(String sql, long nanoSpan, Throwable error) {
        if (reporter.get() != this || !Tracer.isTracing()) {
            return;
        }
        try (TraceSpan ts = Tracer.create("druid", "execute")) {
            ts.addTag("sql", sql);
            ts.addTag("costMillis", String.valueOf(nanoSpan / 1000000L));
            if (error != null) {
                ts.addTag("error", String.valueOf(error.getMessage()));
            }
        }
    }
}
