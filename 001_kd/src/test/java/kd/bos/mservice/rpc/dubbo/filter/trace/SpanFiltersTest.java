/*
 * Runs ConsumerSpanFilter and ProviderSpanFilter around real Dubbo calls made within this JVM. The
 * whole-class setup swaps the span reporter for one that collects spans into reported. It then
 * exports the echo service in group app1 and a DispatchService lambda. Each test switches tracing
 * or topology on through system properties, builds a reference and makes a call. It then checks
 * the reported spans and the attachments that RecordingEcho copied into seen. Per-test setup and
 * teardown empty those collections, clear the properties and the ThreadTruck entry, and destroy
 * the test's reference.
 */
package kd.bos.mservice.rpc.dubbo.filter.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcContext;

import kd.bos.instance.Instance;
import kd.bos.mservice.rpc.dubbo.DubboTestSupport;
import kd.bos.mservice.rpc.dubbo.EchoService;
import kd.bos.mservice.rpc.dubbo.EchoServiceImpl;
import kd.bos.service.DispatchService;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.reporter.SpanReporter;
import kd.bos.util.NetAddressUtils;

/**
 * ConsumerSpanFilter and ProviderSpanFilter, listed in META-INF/dubbo/com.alibaba.dubbo.rpc.Filter, around calls
 * between a consumer and a provider in this JVM.
 */
class SpanFiltersTest {
    /**
     * The local address that the filters put into span names, as in "consumer(" + IP + ")".
     */
    private static final String IP = NetAddressUtils.getLocalIpAddress();
    /**
     * Spans are added from the Dubbo threads that run the call while the test thread iterates the
     * list, so the list allows concurrent adds and iteration.
     */
    private static final List<InnerSpan> reported = new CopyOnWriteArrayList<>();
    /** The attachments that the provider's service saw on its last call. */
    private static volatile Map<String, String> seen;

    /**
     * Whatever reporter was installed before this class ran, put back in unexport so later test
     * classes see it unchanged.
     */
    private static SpanReporter previousReporter;
    /**
     * Both services are exported once for all tests and unexported after the last one.
     */
    private static ServiceConfig<EchoService> echo;
    private static ServiceConfig<DispatchService> dispatch;
    /**
     * The consumer that the current test built, destroyed after each test to close its connection.
     */
    private ReferenceConfig<?> reference;

    @BeforeAll
    static void export() {
        // setReporter returns the reporter it replaces; reported::add then receives every finished
        // span.
        previousReporter = InnerFactory.setReporter(reported::add);
        // Both services share this protocol and its single free port; the dispatch service is
        // exported without a group.
        ProtocolConfig dubbo = DubboTestSupport.protocol("dubbo", null);
        echo = DubboTestSupport.export(EchoService.class, new RecordingEcho(), dubbo, "app1");
        // The lambda answers with "serviceName.methodName", so a test sees which method name
        // reached the provider, e.g. "OrderService.batchInvokeAction".
        dispatch = DubboTestSupport.export(DispatchService.class,
                (serviceName, methodName, params) -> serviceName + "." + methodName, dubbo, null);
    }

    @AfterAll
    static void unexport() {
        echo.unexport();
        dispatch.unexport();
        InnerFactory.setReporter(previousReporter);
    }

    @BeforeEach
    void clear() {
        reported.clear();
        // Resetting seen to null means a test whose call never reached RecordingEcho fails on
        // seen.get, rather than reading an earlier test's attachments.
        seen = null;
    }

    @AfterEach
    void reset() {
        // System properties are global to the JVM; left set, they would switch tracing or topology
        // on for the tests that follow.
        System.clearProperty("trace.enable");
        System.clearProperty("govern.topology.enable");
        // The batch method name put by namesABatchCallAfterItsRealMethod would otherwise carry
        // over into later calls.
        ThreadTruck.remove("batchInvokeAction");
        if (reference != null) {
            reference.destroy();
        }
    }

    @Test
    void joinsTheConsumerAndProviderSpansThroughTheAttachments() {
        System.setProperty("trace.enable", "true");
        EchoService service = echo(null);
        // An attachment set on the caller's RpcContext travels with the next call; the provider
        // span is expected to copy it into a tag.
        RpcContext.getContext().setAttachment("RPC.RequestId", "r-1");
        assertEquals("x", service.echo("x"));

        InnerSpan consumer = reported("consumer(");
        // The consumer name has a space after the parenthesis and the provider name does not; the
        // trailing "/app1" is the service group.
        assertEquals("consumer(" + IP + ") echo[EchoService.echo]/app1", consumer.getName());
        assertEquals("EchoService", consumer.getTags().get("RpcServiceName"));
        assertEquals("EchoService", consumer.getTags().get("apicall.service"));
        // The provider runs in this JVM, so the destination instance tag equals this JVM's own
        // instance id.
        assertEquals(Instance.getInstanceId(), consumer.getTags().get("topology.dest.instance"));
        assertTrue(consumer.getEvents().containsKey("cs") && consumer.getEvents().containsKey("cr"));

        InnerSpan provider = reported("provider(");
        assertEquals("provider(" + IP + ")echo[EchoService.echo]/app1", provider.getName());
        // The provider continues the consumer's trace: it shares the trace id and takes the
        // consumer's span id as its parent.
        assertEquals(consumer.getTraceId(), provider.getTraceId());
        assertEquals(consumer.getSpanId(), provider.getParentId());
        assertEquals("EchoService", provider.getTags().get("service"));
        assertEquals("r-1", provider.getTags().get("RPC.RequestId"));
        // the provider's span is handed on to the calls that its service makes
        assertEquals(provider.getSpanId(), seen.get("X-B3-SpanId"));
        // the consumer's span as the provider joined it is reported with the provider's events
        InnerSpan joined = reported.stream().filter(span -> span.getName() == null).findFirst()
                .orElseThrow(() -> new AssertionError("no joined span in " + reported));
        assertEquals(consumer.getTraceId(), joined.getTraceId());
        assertEquals(consumer.getSpanId(), joined.getSpanId());
        assertTrue(joined.getEvents().containsKey("sr") && joined.getEvents().containsKey("ss"));
        // Three spans are expected: the consumer span, the provider span and the unnamed joined
        // span.
        assertEquals(3, reported.size());
    }

    @Test
    void passesCallsThroughWithTracingOff() {
        EchoService service = echo(null);
        RpcContext.getContext().setAttachment("RPC.RequestId", "r-2");
        assertEquals("x", service.echo("x"));
        // With trace.enable unset, no span is reported and no trace id is attached, yet the
        // request id reaches the provider unchanged.
        assertTrue(reported.isEmpty());
        assertNull(seen.get("X-B3-TraceId"));
        assertEquals("r-2", seen.get("RPC.RequestId"));
    }

    @Test
    void startsAProviderTraceWhereTheCallerSentNone() {
        System.setProperty("trace.enable", "true");
        // A filter value of "-consumerSpan" drops ConsumerSpanFilter from this reference's chain,
        // so the provider receives no trace attachments.
        EchoService withoutConsumerSpan = echo("-consumerSpan");
        assertEquals("x", withoutConsumerSpan.echo("x"));
        InnerSpan provider = reported("provider(");
        assertEquals("provider(" + IP + ")echo[EchoService.echo]/app1", provider.getName());
        // With no incoming span, the provider starts a new root span that has no parent.
        assertNull(provider.getParentId());
        assertTrue(provider.getEvents().containsKey("sr") && provider.getEvents().containsKey("ss"));

        // a caller that asks for no sampling gets an unsampled span, which is not reported
        reported.clear();
        // The caller sets the sampling flag itself; the provider still creates a trace id and
        // passes the "0" on to the service.
        RpcContext.getContext().setAttachment("X-B3-Sampled", "0");
        assertEquals("y", withoutConsumerSpan.echo("y"));
        assertTrue(reported.isEmpty());
        assertNotNull(seen.get("X-B3-TraceId"));
        assertEquals("0", seen.get("X-B3-Sampled"));
    }

    @Test
    void namesABatchCallAfterItsRealMethod() {
        System.setProperty("trace.enable", "true");
        ReferenceConfig<DispatchService> ref = DubboTestSupport.reference(DispatchService.class,
                DubboTestSupport.url(dispatch));
        reference = ref;
        // The batch name in ThreadTruck replaces the dispatch method in the consumer span name,
        // giving "saveAll[OrderService.saveAll]".
        ThreadTruck.put("batchInvokeAction", "saveAll");
        // The provider still receives the original method name, so the batch name changes only the
        // span names.
        assertEquals("OrderService.batchInvokeAction", ref.get().invoke("OrderService", "batchInvokeAction", "a"));

        assertEquals("consumer(" + IP + ") saveAll[OrderService.saveAll]", reported("consumer(").getName());
        InnerSpan provider = reported("provider(");
        // For dispatch calls, the provider span keeps Dubbo's method "invoke" in its name and tags
        // the service as "RpcService".
        assertEquals("provider(" + IP + ")invoke[OrderService.saveAll]", provider.getName());
        assertEquals("RpcService", provider.getTags().get("service"));
    }

    @Test
    void makesAShortConsumerSpanForTheTopologyAlone() {
        // Topology is on while trace.enable stays unset.
        System.setProperty("govern.topology.enable", "true");
        assertEquals("x", echo(null).echo("x"));
        InnerSpan consumer = reported("consumer(");
        // The topology-only span name carries the method alone, with no interface and no group;
        // the group appears as the topology.appid tag instead.
        assertEquals("consumer(" + IP + ") echo", consumer.getName());
        assertEquals("app1", consumer.getTags().get("topology.appid"));
        assertEquals(Instance.getInstanceId(), consumer.getTags().get("topology.dest.instance"));
        assertFalse(consumer.getTags().containsKey("RpcServiceName"));
        // That consumer span is the only one reported: no trace id is attached, so the provider
        // reports nothing.
        assertEquals(1, reported.size());
        assertNull(seen.get("X-B3-TraceId"));
    }

    /**
     * A consumer of the echo service in group app1.
     *
     * @param filter e.g. "-consumerSpan" to leave ConsumerSpanFilter out, or null
     */
    private EchoService echo(String filter) {
        // The direct URL of the exported echo service; the group must match the exported "app1"
        // for the call to find the provider.
        ReferenceConfig<EchoService> ref = DubboTestSupport.reference(EchoService.class, DubboTestSupport.url(echo));
        ref.setGroup("app1");
        // A null filter keeps the default filter chain.
        ref.setFilter(filter);
        reference = ref;
        // get() connects to the provider and returns the proxy.
        return ref.get();
    }

    /**
     * Returns the first named span with the prefix; the unnamed joined span is skipped, and a miss
     * fails with the whole list in the message.
     */
    private static InnerSpan reported(String namePrefix) {
        for (InnerSpan span : reported) {
            if (span.getName() != null && span.getName().startsWith(namePrefix)) {
                return span;
            }
        }
        throw new AssertionError("no span " + namePrefix + "... in " + reported);
    }

    /**
     * Notes the attachments of each call.
     */
    public static class RecordingEcho extends EchoServiceImpl {
        @Override
        public String echo(String text) {
            // The attachments are copied while the call runs, so the test thread can read this
            // call's attachments after it returns.
            seen = new HashMap<>(RpcContext.getContext().getAttachments());
            return text;
        }
    }
}
