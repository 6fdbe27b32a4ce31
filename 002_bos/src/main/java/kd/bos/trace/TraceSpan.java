package kd.bos.trace;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

/**
 * A span opened by {@link Tracer}. A span that is not recorded has no inner span and ignores tags and events.
 */
public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final InnerSpan innerSpan;
    private boolean closed;

    TraceSpan(String type, String name, InnerSpan innerSpan) {
        this.type = type;
        this.name = name;
        this.innerSpan = innerSpan;
    }

    public String getName() {
        return name;
    }

    /**
     * The recorded span, or null where this span records nothing.
     */
    public InnerSpan getInnerSpan() {
        return innerSpan;
    }

    /**
     * Records the tag while tracing, the span's type and the tag are switched on.
     */
    public void addTag(String tag, String value) {
        addTag(tag, value, false);
    }

    /**
     * With force the tag is recorded whatever the switches say.
     */
    public void addTag(String tag, String value, boolean force) {
        if (innerSpan != null && (force || TraceConfig.isTagEnable(type, tag))) {
            innerSpan.tag(tag, value);
        }
    }

    public void logEvent(String event) {
        if (innerSpan != null) {
            innerSpan.logEvent(event);
        }
    }

    /**
     * Ends the span and reports it; a second close does nothing.
     */
    @Override
    public void close() {
        if (innerSpan != null && !closed) {
            closed = true;
            InnerFactory.getTracer().close(innerSpan);
        }
    }
}
