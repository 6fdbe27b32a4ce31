package kd.bos.mservice.rpc.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;

/**
 * The registry config that the registry strategies build.
 */
public class KDRegistryConfig extends RegistryConfig {
    private static final long serialVersionUID = 1L;
}
