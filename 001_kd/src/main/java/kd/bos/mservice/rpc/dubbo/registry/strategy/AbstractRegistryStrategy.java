package kd.bos.mservice.rpc.dubbo.registry.strategy;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.config.RegistryConfig;

/**
 * Builds the Dubbo registry config for one kind of registry.
 */
public interface AbstractRegistryStrategy {
    RegistryConfig createRegistryConfig(URL url);
}
