package kd.bos.trace.core;

import kd.bos.trace.reporter.SpanReporter;

/**
 * Holds the process's tracer.
 */
public class InnerFactory {
    private static final InnerTracer TRACER = new InnerTracer();

    public static InnerTracer getTracer() {
        return TRACER;
    }

    /**
     * Sends closed sampled spans to the reporter (by default they are written to the debug log); returns the
     * reporter that was set before.
     */
    public static SpanReporter setReporter(SpanReporter reporter) {
        return TRACER.setReporter(reporter);
    }
}
