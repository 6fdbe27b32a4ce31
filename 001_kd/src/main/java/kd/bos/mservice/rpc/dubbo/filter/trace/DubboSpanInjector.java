package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.rpc.RpcContext;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.SpanInjector;

/**
 * Puts a span's trace context into the attachments of the next Dubbo call (B3 names), where
 * {@link DubboSpanExtractor} takes it up on the provider side.
 */
public class DubboSpanInjector implements SpanInjector<RpcContext> {
    static final String TRACE_ID = "X-B3-TraceId";
    static final String SPAN_ID = "X-B3-SpanId";
    static final String PARENT_ID = "X-B3-ParentSpanId";
    static final String SAMPLED = "X-B3-Sampled";

    @Override
    public void inject(InnerSpan span, RpcContext carrier) {
        carrier.setAttachment(TRACE_ID, span.getTraceId());
        carrier.setAttachment(SPAN_ID, span.getSpanId());
        if (span.getParentId() == null) {
            carrier.removeAttachment(PARENT_ID);
        } else {
            carrier.setAttachment(PARENT_ID, span.getParentId());
        }
        carrier.setAttachment(SAMPLED, span.isSampled() ? "1" : "0");
    }
}
