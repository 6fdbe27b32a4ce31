/*
 * Wraps each outgoing Dubbo consumer call in a span when tracing or any of the topology, API-call
 * or breaker governance switches is on. The span name is built from the local IP, the resolved
 * service and method and the URL's group. With tracing on, the full name is used, the span context
 * is injected into the RpcContext and "cs" is logged. With only topology or API-call on, a
 * short-named span is made and nothing is injected. Any span gets API-call and topology tags, and
 * "cr" plus close run in the finally block whether the call returns or throws.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;

import kd.bos.govern.GovernConfigs;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.rpc.dubbo.filter.DubboArgumentsParser;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.core.SpanInjector;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * desc: 消费者埋点过滤器。
 *
 */
@Activate(group = "consumer", order = -9000)
public class ConsumerSpanFilter implements Filter {

    private static final String SPAN_SERVICE_TAG_NAME = "RpcServiceName";
    private SpanInjector<RpcContext> spanInjector = new DubboSpanInjector();
    /**
     * Local address, computed once per filter instance and used both in span names and as the
     * source in API-call tags.
     */
    private String ip = NetAddressUtils.getLocalIpAddress();

    /**
     * 根据 trace 及治理开关决定是否为本次调用创建 span。
     */
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        // With only the breaker switch on, this is true but neither branch below creates a span,
        // so the call runs without one.
        boolean isTraceDubbo = TraceConfig.isTraceEnable() || GovernConfigs.getTopologyEnable()
                || GovernConfigs.getApicallEnable() || GovernConfigs.getBreakerEnable();
        TraceSpan traceSpan = null;
        try {
            if (isTraceDubbo) {
                URL url = invoker.getUrl();
                String[] serviceMethodArr = DubboArgumentsParser.getServiceAndMethodName(invoker, invocation);
                String serviceName = serviceMethodArr[0], methodName = serviceMethodArr[1];
                // For batched calls the real action name is taken from the thread-local truck and
                // forwarded as an attachment, which ProviderSpanFilter reads back to name its own
                // span.
                if ("batchInvokeAction".equals(methodName)) {
                    methodName = (String) InnerThreadTruck.get("batchInvokeAction");
                    RpcContext.getContext().getAttachments().put("batchInvokeAction", methodName);
                }
                String spanName = "consumer(" + ip + ") " + methodName;
                StringBuilder serviceNameBuild = new StringBuilder(spanName);
                String appId = url.getParameter("group");
                // Example: service OrderService, method save and group app1 give "consumer(<ip>)
                // save[OrderService.save]/app1"; an empty group drops the "/app1" suffix.
                serviceNameBuild.append("[").append(serviceName).append(".").append(methodName).append("]");
                if (StringUtils.isNotEmpty(appId)) {
                    serviceNameBuild.append("/").append(appId);
                }
                if (TraceConfig.isTraceEnable()) {
                    traceSpan = Tracer.create("RpcRequest", serviceNameBuild.toString(), true);
                    traceSpan.addTag(SPAN_SERVICE_TAG_NAME, getServiceName(invoker), true);
                    // 每次 dubbo 调用要注入 例如 spanId,对端取回后要加上 parentSpanId
                    spanInjector.inject(traceSpan.getInnerSpan(), RpcContext.getContext());
                    traceSpan.logEvent("cs");
                } else if (GovernConfigs.getTopologyEnable() || GovernConfigs.getApicallEnable()) {
                    traceSpan = Tracer.create("RpcRequest", spanName, true);
                }
                if (traceSpan != null) {
                    String ip = url.getIp();
                    String destInstance = ServiceInfoFactory.get().getInstanceIdByIp(url.getIp());
                    // API-call tags need both names, while topology tags are set regardless, using
                    // the remote app name looked up by the URL's IP.
                    if (serviceName != null && methodName != null) {
                        APICallTagInject.setMserviceTag(traceSpan.getInnerSpan(), this.ip,
                                url.getAddress(), "dubbo", serviceName, methodName, appId, destInstance);
                    }
                    TopologyTagInject.setMserviceTag(traceSpan.getInnerSpan(), ServiceInfoFactory.get().getAppNameByIp(ip), url.getProtocol(), destInstance, appId);
                }
            }
            // The call runs whether or not a span exists; tracing never gates it.
            return invoker.invoke(invocation);
        } finally {
            if (traceSpan != null) {
                traceSpan.logEvent("cr");
                traceSpan.close();
            }
        }
    }

    /**
     * Returns the text after the last dot of the interface parameter, e.g. "a.b.FooService" gives
     * "FooService"; with no dot, lastIndexOf yields -1 and the whole string is returned.
     */
    private String getServiceName(Invoker<?> invoker) {
        String type = invoker.getUrl().getParameter("interface");
        return type.substring(type.lastIndexOf(".") + 1);
    }
}
