package kd.bos.trace.core;

/**
 * Writes a span's trace context into a carrier that travels to another process.
 */
public interface SpanInjector<T> {
    void inject(InnerSpan span, T carrier);
}
