package kd.bos.trace.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One timed step of a trace: its ids, tags and events (each with the time it was logged, in milliseconds).
 */
public class InnerSpan {
    private final String name;
    private final String traceId;
    private final String spanId;
    private final String parentId;
    private final boolean sampled;
    private final long begin = System.currentTimeMillis();
    private long end;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final Map<String, Long> events = new LinkedHashMap<>();
    /** The thread's span before this one became current. */
    InnerSpan saved;

    /**
     * @param parentId null for the first span of a trace
     */
    public InnerSpan(String name, String traceId, String spanId, String parentId, boolean sampled) {
        this.name = name;
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentId = parentId;
        this.sampled = sampled;
    }

    public void tag(String key, String value) {
        tags.put(key, value);
    }

    public void logEvent(String event) {
        events.put(event, System.currentTimeMillis());
    }

    /**
     * Ends the span's time; later calls keep the first end.
     */
    public void stop() {
        if (end == 0) {
            end = System.currentTimeMillis();
        }
    }

    public String getName() {
        return name;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isSampled() {
        return sampled;
    }

    public Map<String, String> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    public Map<String, Long> getEvents() {
        return Collections.unmodifiableMap(events);
    }

    @Override
    public String toString() {
        return "span " + name + " trace=" + traceId + " id=" + spanId + " parent=" + parentId + " sampled=" + sampled
                + " begin=" + begin + " end=" + end + " tags=" + tags + " events=" + events;
    }
}
