package kd.bos.trace;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

/**
 * Opens spans of a type. A span opened while the thread is inside another span becomes its child; otherwise it starts
 * a new trace.
 */
public class Tracer {
    /**
     * A span that records only while tracing and its type are switched on; otherwise it does nothing.
     */
    public static TraceSpan create(String type, String name) {
        return create(type, name, false);
    }

    /**
     * With force the span is recorded even where tracing or its type is switched off.
     */
    public static TraceSpan create(String type, String name, boolean force) {
        if (!force && !TraceConfig.isTypeEnable(type)) {
            return new TraceSpan(type, name, null);
        }
        return new TraceSpan(type, name, InnerFactory.getTracer().createSpan(name, true));
    }

    /**
     * Whether tracing is on and the current thread is inside a sampled span.
     */
    public static boolean isTracing() {
        InnerSpan current = InnerFactory.getTracer().getCurrentSpan();
        return current != null && current.isSampled() && TraceConfig.isTraceEnable();
    }
}
