package kd.bos.trace.core;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.SpanReporter;
import kd.bos.trace.sampler.Sampler;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ThreadLocals;

/**
 * Creates spans and keeps the current span of each thread. A created span becomes the thread's current span until it
 * is closed; closing reports a sampled span.
 */
public class InnerTracer {
    private static final Log logger = LogFactory.getLog(InnerTracer.class);

    private final ThreadLocal<InnerSpan> current = ThreadLocals.create();
    private volatile SpanReporter reporter = span -> logger.debug("{}", span);

    /**
     * A child of the given span, in the parent's trace.
     */
    public InnerSpan createSpan(String name, InnerSpan parent, boolean sampled) {
        return attach(new InnerSpan(name, parent.getTraceId(), TraceIdUtil.createTraceIdString(), parent.getSpanId(),
                sampled));
    }

    /**
     * As {@link #createSpan(String, boolean)}, sampled as the sampler decides.
     */
    public InnerSpan createSpan(String name, Sampler sampler) {
        return createSpan(name, sampler.isSampled());
    }

    /**
     * A child of the thread's current span, or the first span of a new trace where the thread has none.
     */
    public InnerSpan createSpan(String name, boolean sampled) {
        InnerSpan parent = current.get();
        if (parent != null) {
            return createSpan(name, parent, sampled);
        }
        String id = TraceIdUtil.createTraceIdString();
        return attach(new InnerSpan(name, id, id, null, sampled));
    }

    public InnerSpan getCurrentSpan() {
        return current.get();
    }

    /**
     * Stops the span, gives the thread back the span that was current before it, and reports it if sampled.
     */
    public void close(InnerSpan span) {
        span.stop();
        if (current.get() == span) {
            if (span.saved == null) {
                current.remove();
            } else {
                current.set(span.saved);
            }
        }
        if (span.isSampled()) {
            reporter.report(span);
        }
    }

    SpanReporter setReporter(SpanReporter reporter) {
        SpanReporter previous = this.reporter;
        this.reporter = reporter;
        return previous;
    }

    private InnerSpan attach(InnerSpan span) {
        span.saved = current.get();
        current.set(span);
        return span;
    }
}
