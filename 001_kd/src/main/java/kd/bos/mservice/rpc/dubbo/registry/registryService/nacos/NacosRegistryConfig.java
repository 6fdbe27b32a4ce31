package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import com.alibaba.nacos.api.naming.NamingService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks the Nacos registry once its naming service is made.
 */
public class NacosRegistryConfig {
    private final static Log logger = LogFactory.getLog(NacosRegistryConfig.class);

    /**
     * Logs whether the naming server is reached ("UP" or "DOWN"), or an error where there is no naming service.
     */
    public static void init() {
        NamingService namingService = NacosRegistryService.getNamingService();
        if (namingService == null) {
            logger.error("nacos namingService is not initialized");
            return;
        }
        logger.info("nacos naming server status: {}", namingService.getServerStatus());
    }
}
