package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.rpc.RpcContext;

import kd.bos.trace.core.InnerSpan;

/**
 * Takes up the trace context that {@link DubboSpanInjector} sent with a call.
 */
public class DubboSpanExtractor {
    /**
     * The caller's span (its ids and whether it is sampled), or null where the call carries no trace context.
     */
    public InnerSpan joinTrace(RpcContext carrier) {
        String traceId = carrier.getAttachment(DubboSpanInjector.TRACE_ID);
        String spanId = carrier.getAttachment(DubboSpanInjector.SPAN_ID);
        if (traceId == null || spanId == null) {
            return null;
        }
        return new InnerSpan(null, traceId, spanId, carrier.getAttachment(DubboSpanInjector.PARENT_ID),
                !"0".equals(carrier.getAttachment(DubboSpanInjector.SAMPLED)));
    }
}
