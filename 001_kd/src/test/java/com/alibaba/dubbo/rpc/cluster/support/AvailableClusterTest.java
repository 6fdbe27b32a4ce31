/*
 * Tests cluster "available" against a single EchoService exported over the dubbo protocol for the
 * whole class. Two tests build consumers on semicolon-separated direct URLs, some pointing at free
 * ports where nothing listens. Each URL carries default.instance.id, so a failure can name the
 * providers. The third test joins the cluster directly over a static directory, using a wrapper
 * invoker that reports itself unavailable at the first look.
 */
package com.alibaba.dubbo.rpc.cluster.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Protocol;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.cluster.directory.StaticDirectory;

import kd.bos.exception.DubboErrorCode;
import kd.bos.mservice.rpc.dubbo.DubboTestSupport;
import kd.bos.mservice.rpc.dubbo.EchoService;
import kd.bos.mservice.rpc.dubbo.EchoServiceImpl;

/**
 * {@code cluster="available"} on a consumer of several direct URLs, one of them a live provider; the others are free
 * ports where nothing listens (the consumer is created with check=false, so it starts without them).
 */
class AvailableClusterTest {
    /**
     * Shared by every test and unexported after all of them.
     */
    private static ServiceConfig<EchoService> live;

    @BeforeAll
    static void export() {
        live = DubboTestSupport.export(EchoService.class, new EchoServiceImpl(),
                DubboTestSupport.protocol("dubbo", null), null);
    }

    @AfterAll
    static void unexport() {
        live.unexport();
    }

    @Test
    void callsTheFirstAvailableProvider() {
        // The dead URL comes first and the live one second, so a correct answer shows the dead
        // invoker was skipped.
        ReferenceConfig<EchoService> reference = available(deadUrl("dead-1") + ";" + DubboTestSupport.url(live)
                + "?default.instance.id=live-1");
        try {
            assertEquals("x", reference.get().echo("x"));
        } finally {
            reference.destroy();
        }
    }

    @Test
    void failsWithTheProvidersInstanceIdsWhenNoneIsAvailable() {
        ReferenceConfig<EchoService> reference = available(deadUrl("dead-1") + ";" + deadUrl("dead-2"));
        try {
            EchoService echo = reference.get();
            long start = System.nanoTime();
            // With both providers dead, the call fails only after the cluster has looked, waited
            // and looked again.
            RpcException e = assertThrows(RpcException.class, () -> echo.echo("x"));
            // it waited once (100 ms) before looking again
            assertTrue(System.nanoTime() - start >= 100_000_000L);
            // The failure carries the code of consumerProviderNetworkClose.
            assertEquals(DubboErrorCode.consumerProviderNetworkClose.getCode(), e.getCode());
            // The message ends with the instance ids taken from the URLs, in URL order.
            assertTrue(e.getMessage().endsWith("[dead-1, dead-2]"), e.getMessage());
        } finally {
            reference.destroy();
        }
    }

    @Test
    void looksAgainAfterWaitingOnce() {
        Protocol protocol = ExtensionLoader.getExtensionLoader(Protocol.class).getAdaptiveExtension();
        // The adaptive Protocol picks the dubbo protocol from the URL's scheme and refers the live
        // export directly.
        Invoker<EchoService> provider = protocol.refer(EchoService.class, URL.valueOf(DubboTestSupport.url(live)));
        // a provider that comes up while the cluster waits: unavailable at the first look only
        AtomicInteger looks = new AtomicInteger();
        Invoker<EchoService> late = new Invoker<EchoService>() {
            @Override
            public Class<EchoService> getInterface() {
                return provider.getInterface();
            }

            @Override
            public URL getUrl() {
                return provider.getUrl();
            }

            @Override
            public boolean isAvailable() {
                // The first look always returns false. From the second look on, it follows the
                // real provider.
                return looks.incrementAndGet() > 1 && provider.isAvailable();
            }

            @Override
            public Result invoke(Invocation invocation) {
                return provider.invoke(invocation);
            }

            @Override
            public void destroy() {
                provider.destroy();
            }
        };
        try {
            Invoker<EchoService> cluster = new AvailableCluster().join(
                    new StaticDirectory<EchoService>(Collections.singletonList(late)));
            Result result = cluster.invoke(new RpcInvocation("echo", new Class<?>[] { String.class },
                    new Object[] { "x" }));
            assertEquals("x", result.getValue());
            // Exactly two looks: one that found nothing, and one after the wait that found the
            // provider.
            assertEquals(2, looks.get());
        } finally {
            // Destroying the wrapper destroys the referred provider.
            late.destroy();
        }
    }

    private static ReferenceConfig<EchoService> available(String urls) {
        ReferenceConfig<EchoService> reference = DubboTestSupport.reference(EchoService.class, urls);
        reference.setCluster(AvailableCluster.NAME);
        // With check=false the reference is created even though some URLs have no provider behind
        // them.
        reference.setCheck(false);
        return reference;
    }

    private static String deadUrl(String instanceId) {
        // getAvailablePort returns a port that is free at that moment, so the invoker for this URL
        // finds nothing listening there.
        return "dubbo://127.0.0.1:" + NetUtils.getAvailablePort() + "/" + EchoService.class.getName()
                + "?default.instance.id=" + instanceId;
    }
}
