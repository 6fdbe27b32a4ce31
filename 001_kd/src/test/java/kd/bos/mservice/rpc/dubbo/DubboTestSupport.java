package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

/**
 * Providers and consumers of the real Dubbo in this JVM, on the loopback address, without a registry unless one is
 * given.
 */
public final class DubboTestSupport {
    private DubboTestSupport() {
    }

    /**
     * A protocol on a free port of 127.0.0.1.
     *
     * @param server the http server for the "http" protocol, else null
     */
    public static ProtocolConfig protocol(String name, String server) {
        ProtocolConfig protocol = new ProtocolConfig(name, NetUtils.getAvailablePort());
        protocol.setHost("127.0.0.1");
        protocol.setServer(server);
        return protocol;
    }

    /**
     * @param group null for none
     */
    public static <T> ServiceConfig<T> export(Class<T> type, T ref, ProtocolConfig protocol, String group) {
        return export(type, ref, protocol, group, new RegistryConfig(RegistryConfig.NO_AVAILABLE));
    }

    /**
     * As {@link #export(Class, Object, ProtocolConfig, String)}, registered in the given registry.
     */
    public static <T> ServiceConfig<T> export(Class<T> type, T ref, ProtocolConfig protocol, String group,
            RegistryConfig registry) {
        ServiceConfig<T> service = new ServiceConfig<>();
        service.setApplication(application());
        service.setRegistry(registry);
        service.setProtocol(protocol);
        service.setInterface(type);
        service.setRef(ref);
        service.setGroup(group);
        service.export();
        return service;
    }

    /**
     * The direct URL of an exported service, e.g. {@code dubbo://127.0.0.1:20880/a.b.EchoService}.
     */
    public static String url(ServiceConfig<?> service) {
        com.alibaba.dubbo.common.URL url = service.getExportedUrls().get(0);
        return url.getProtocol() + "://127.0.0.1:" + url.getPort() + "/" + service.getInterface();
    }

    /**
     * A consumer of the given direct URL(s), not yet connected ({@code get()} connects).
     */
    public static <T> ReferenceConfig<T> reference(Class<T> type, String url) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setApplication(application());
        reference.setInterface(type);
        reference.setUrl(url);
        reference.setTimeout(10000);
        return reference;
    }

    private static ApplicationConfig application() {
        ApplicationConfig application = new ApplicationConfig("kd-dubbo-test");
        application.setQosEnable(false);
        return application;
    }
}
