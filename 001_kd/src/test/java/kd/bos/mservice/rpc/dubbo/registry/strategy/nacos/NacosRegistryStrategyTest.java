/*
 * Tests NacosRegistryStrategy.createRegistryConfig against a Nacos naming server that the class
 * starts on loopback before its tests. Each test sets system properties that the strategy reads to
 * fill the registry config. After the call, NacosRegistryService.getNamingService returns a naming
 * service connected to that server, which the tests use directly. After each test, the properties
 * are cleared and that naming service is shut down, so the next test builds its own. The last test
 * exports EchoService and calls it through the registry alone.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import kd.bos.mservice.rpc.dubbo.DubboTestSupport;
import kd.bos.mservice.rpc.dubbo.EchoService;
import kd.bos.mservice.rpc.dubbo.EchoServiceImpl;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import nacos.naming.NacosNamingServer;

/**
 * The Nacos registry strategy against the naming server stand-in (the nacos-client's own gRPC protocol, loopback).
 */
class NacosRegistryStrategyTest {
    /**
     * Every property any test sets; reset clears each one so that no value reaches the next test.
     */
    private static final String[] PROPERTIES = { "nacos.registry.address", "dubbo.registry.address",
            "dubbo.registry.register", "nacos.registry.username", "nacos.registry.password" };

    /**
     * One server serves the whole class; its getAddress supplies the registry address for every
     * test.
     */
    private static NacosNamingServer server;

    @BeforeAll
    static void start() throws Exception {
        // the client's cache of naming data goes to a temporary folder
        System.setProperty("JM.SNAPSHOT.PATH", Files.createTempDirectory("nacos-cache").toString());
        server = NacosNamingServer.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("JM.SNAPSHOT.PATH");
    }

    @AfterEach
    void reset() throws Exception {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        NamingService namingService = NacosRegistryService.getNamingService();
        if (namingService != null) {
            // Null when no test created a naming service; otherwise it is shut down so that its
            // client stops before the next test.
            namingService.shutDown();
        }
    }

    @Test
    void buildsTheConfigAndANamingServiceThatRegistersAndLists() throws Exception {
        // Both addresses are set: the config takes the Nacos address and ignores the zookeeper
        // address, as the address assertion below shows.
        System.setProperty("nacos.registry.address", server.getAddress());
        System.setProperty("dubbo.registry.address", "zookeeper://127.0.0.1:2181");
        System.setProperty("dubbo.registry.register", "false");
        System.setProperty("nacos.registry.username", "kd");

        RegistryConfig config = new NacosRegistryStrategy().createRegistryConfig(
                URL.valueOf("nacos://" + server.getAddress()));
        assertTrue(config instanceof KDRegistryConfig);
        assertEquals(server.getAddress(), config.getAddress());
        assertEquals("nacos", config.getProtocol());
        // An explicit "false" gives Boolean.FALSE, while "true" in the next test gives null, so
        // the config carries register only when it is turned off.
        assertEquals(Boolean.FALSE, config.isRegister());
        assertEquals("kd", config.getUsername());
        // Only the username property is set here, so the password stays null.
        assertNull(config.getPassword());

        NamingService naming = NacosRegistryService.getNamingService();
        // Registering and then listing shows that the naming service really talks to the server:
        // one instance comes back with the same address and port.
        naming.registerInstance("kd-echo", "127.0.0.1", 20880);
        List<Instance> instances = naming.getAllInstances("kd-echo");
        assertEquals(1, instances.size());
        assertEquals("127.0.0.1", instances.get(0).getIp());
        assertEquals(20880, instances.get(0).getPort());
    }

    @Test
    void fallsBackToTheDubboRegistryAddress() {
        // With no nacos.registry.address, the strategy falls back to the Dubbo registry address.
        System.setProperty("dubbo.registry.address", server.getAddress());
        System.setProperty("dubbo.registry.register", "true");

        RegistryConfig config = new NacosRegistryStrategy().createRegistryConfig(
                URL.valueOf("nacos://" + server.getAddress()));
        assertEquals(server.getAddress(), config.getAddress());
        assertNull(config.isRegister());
        // "UP" shows the naming service built from the fallback address has reached the server.
        assertEquals("UP", NacosRegistryService.getNamingService().getServerStatus());
    }

    @Test
    void exportsAndCallsAServiceThroughTheConfig() throws Exception {
        System.setProperty("nacos.registry.address", server.getAddress());
        RegistryConfig config = new NacosRegistryStrategy().createRegistryConfig(
                URL.valueOf("nacos://" + server.getAddress()));
        // The registry's cache file goes to a temporary file.
        config.setFile(Files.createTempFile("dubbo-registry", ".cache").toString());
        // Dubbo's Nacos registry registers a provider at the local host's address
        ProtocolConfig dubbo = DubboTestSupport.protocol("dubbo", null);
        dubbo.setHost(NetUtils.getLocalHost());
        ServiceConfig<EchoService> service = DubboTestSupport.export(EchoService.class, new EchoServiceImpl(), dubbo,
                null, config);
        // A null URL leaves the consumer to find the provider through the registry.
        ReferenceConfig<EchoService> reference = DubboTestSupport.reference(EchoService.class, null);
        reference.setRegistry(config);
        // through the registry, not to the exporter in this JVM
        reference.setScope("remote");
        try {
            List<Instance> providers = NacosRegistryService.getNamingService()
                    .getAllInstances("providers:" + EchoService.class.getName());
            assertEquals(1, providers.size());
            // The registered instance carries the exported port and the protocol as metadata.
            assertEquals(service.getExportedUrls().get(0).getPort(), providers.get(0).getPort());
            assertEquals("dubbo", providers.get(0).getMetadata().get("protocol"));

            // repeat("ab", 2) travels through the registry to the provider and returns "abab".
            assertEquals("abab", reference.get().repeat("ab", 2));
        } finally {
            // The consumer is destroyed before the provider is unexported, even when an assertion
            // fails.
            reference.destroy();
            service.unexport();
        }
    }
}
