/*
 * Builds the Dubbo registry config for Nacos from system properties and brings up the Nacos naming
 * service with it. The address comes from nacos.registry.address, falling back to
 * dubbo.registry.address, and the protocol comes from the URL. The password property is passed
 * through Encrypters.decode. NacosRegistryService.init runs with this config, then
 * NacosRegistryConfig.init, before the config is returned.
 */
package kd.bos.mservice.rpc.dubbo.registry.strategy.nacos;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

import kd.bos.encrypt.Encrypters;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryConfig;
import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;
import kd.bos.mservice.rpc.dubbo.registry.strategy.AbstractRegistryStrategy;

public class NacosRegistryStrategy implements AbstractRegistryStrategy {
    @Override
    public RegistryConfig createRegistryConfig(URL url) {
        KDRegistryConfig registry = new KDRegistryConfig();
        registry.setAddress(System.getProperty("nacos.registry.address",
                System.getProperty("dubbo.registry.address")));
        registry.setProtocol(url.getProtocol());
        // Registration is turned off only for the exact value "false"; any other value, or no
        // value at all, leaves the default register setting.
        if ("false".equals(System.getProperty("dubbo.registry.register"))) {
            registry.setRegister(false);
        }
        registry.setUsername(System.getProperty("nacos.registry.username"));
        registry.setPassword(Encrypters.decode(
                System.getProperty("nacos.registry.password")));
        NacosRegistryService.init(registry);
        NacosRegistryConfig.init();
        return registry;
    }
}
