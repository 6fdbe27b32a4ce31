package kd.bos.trace.instrument.druid;

import com.alibaba.druid.filter.stat.StatFilterContextListenerAdapter;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Reports each SQL statement that Druid's stat filter has timed, while tracing is on, as a trace
 * span (type druid, name execute) tagged with the SQL, its cost and its error. One listener is
 * registered with Druid's global stat context, so a statement is reported once.
 */
public class DruidStatFilterContextListener extends StatFilterContextListenerAdapter {

    @Override
    public void executeAfter(String sql, long nanoSpan, Throwable error) {
        if (!Tracer.isTracing()) {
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
