package kd.bos.trace.reporter;

import kd.bos.trace.core.InnerSpan;

/**
 * Receives each sampled span when it is closed.
 */
public interface SpanReporter {
    void report(InnerSpan span);
}
