/*
 * Continues or starts a trace for each incoming Dubbo provider call, but only when both the Dubbo
 * trace property and the global trace switch are on. An upstream span is joined from the
 * RpcContext. If one is found, a child is created under it; otherwise a new root span is created,
 * or a never-sampled one when the caller sent X-B3-Sampled "0". The child is tagged and injected
 * back into the RpcContext before the call and tagged with any RPC.RequestId afterwards. The
 * finally block logs "ss" and closes the spans.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.Map;

import kd.bos.mservice.rpc.dubbo.filter.DubboArgumentsParser;
import kd.bos.service.DispatchService;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.sampler.NeverSampler;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

@Activate(group = "provider", order = -7000)
public class ProviderSpanFilter implements Filter {

    private DubboSpanExtractor spanExtractor = new DubboSpanExtractor();
    private SpanInjector<RpcContext> spanInjector = new DubboSpanInjector();
    private String ip = NetAddressUtils.getLocalIpAddress();

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // Unlike the consumer side, the topology, API-call and breaker switches do not enable
        // spans here.
        boolean isTraceDubbo = DubboTraceProperties.isTraceEnable() && TraceConfig.isTraceEnable();

        InnerTracer tracer = null;
        InnerSpan parentSpan = null;
        InnerSpan childSpan = null;
        try {
            tracer = InnerFactory.getTracer();
            if (isTraceDubbo) {
                Map<String, String> attachments = RpcContext.getContext().getAttachments();
                parentSpan = spanExtractor.joinTrace(RpcContext.getContext());
                // The sampled flag only matters when no parent span could be joined.
                boolean skip = "0".equals(attachments.get("X-B3-Sampled"));

                // No space separates ")" from the method name, and this uses the raw invocation
                // method rather than the parsed one; this short name is used alone for
                // never-sampled spans.
                String spanName = "provider(" + ip + ")" + invocation.getMethodName();
                StringBuilder serviceNameBuild = new StringBuilder(spanName);
                String[] serviceMethodArr = DubboArgumentsParser.getServiceAndMethodName(invoker, invocation);
                String serviceName = serviceMethodArr[0], methodName = serviceMethodArr[1];
                if ("batchInvokeAction".equals(methodName)) {
                    // Restores the action name that ConsumerSpanFilter put into the attachments;
                    // it is null if the caller did not send it.
                    methodName = attachments.get("batchInvokeAction");
                }
                String appId = invoker.getUrl().getParameter("group");
                serviceNameBuild.append("[").append(serviceName).append(".").append(methodName).append("]");
                if (StringUtils.isNotEmpty(appId)) {
                    serviceNameBuild.append("/").append(appId);
                }
                // "sr" is logged on the joined parent when there is one, otherwise on the new
                // child.
                if (parentSpan != null) {
                    childSpan = tracer.createSpan(serviceNameBuild.toString(), parentSpan, true);
                    parentSpan.logEvent("sr");
                } else {
                    if (skip) {
                        childSpan = tracer.createSpan(spanName, NeverSampler.INSTANCE);
                    } else {
                        childSpan = tracer.createSpan(serviceNameBuild.toString(), true);
                    }
                    childSpan.logEvent("sr");
                }
                childSpan.tag("service", getServiceName(invoker));
                // 每次 dubbo 调用要注入 例如 spanId
                spanInjector.inject(childSpan, RpcContext.getContext());
            }
            Result result = invoker.invoke(invocation);
            // The request id is copied onto the span only when one was created, and it is then
            // removed from the invocation's attachments.
            String reqid = invocation.getAttachment("RPC.RequestId");
            if (reqid != null && childSpan != null){
                childSpan.tag("RPC.RequestId", reqid);
                invocation.getAttachments().remove("RPC.RequestId");
            }
            return result;
        } finally {
            // Guarded by the same flag as span creation, so untraced calls touch no spans; "ss" is
            // logged on the parent when one was joined, matching where "sr" was logged.
            if (isTraceDubbo) {
                // A joined parent is closed (so reported) here. The child span is closed in every traced case.
                if (parentSpan != null) {
                    parentSpan.logEvent("ss");
                    tracer.close(parentSpan);
                } else {
                    if (childSpan != null) {
                        childSpan.logEvent("ss");
                    }
                }
                if (childSpan != null) {
                    tracer.close(childSpan);
                }
            }
        }
    }

    /**
     * Maps the DispatchService interface to "RpcService"; any other interface yields its simple
     * name, as in ConsumerSpanFilter.
     */
    private String getServiceName(Invoker<?> invoker) {
        String type = invoker.getUrl().getParameter("interface");
        if (DispatchService.class.getName().equals(type)) {
            return "RpcService";
        }
        return type.substring(type.lastIndexOf(".") + 1);
    }
}
