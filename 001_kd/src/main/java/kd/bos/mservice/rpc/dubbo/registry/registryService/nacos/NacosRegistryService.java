package kd.bos.mservice.rpc.dubbo.registry.registryService.nacos;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;

import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import kd.bos.util.StringUtils;

/**
 * Holds one process-wide Nacos NamingService, which init builds from a registry config and
 * getNamingService returns. init tries up to five times and logs each failure; if every attempt
 * fails, the field keeps its previous value, which is null before any success.
 */
public class NacosRegistryService {
    private final static Log logger = LogFactory.getLog(NacosRegistryService.class);
    private static NamingService namingService;

    public static void init(KDRegistryConfig registry) {
        int tryTimes = 0;
        while (tryTimes < 5) {
            try {
                Properties properties = new Properties();
                properties.put("serverAddr", registry.getAddress());
                // Credentials are added only when both username and password are non-empty;
                // otherwise the client is created with just the server address.
                if (StringUtils.isNotEmpty(registry.getUsername())
                        && StringUtils.isNotEmpty(registry.getPassword())) {
                    properties.put("username", registry.getUsername());
                    properties.put("password", registry.getPassword());
                }
                namingService = NacosFactory.createNamingService(properties);
                // Stops retrying after the first successful creation.
                break;
            } catch (Exception e) {
                logger.error("namingService init fail", e);
                tryTimes++;
            }
        }
    }

    public static NamingService getNamingService() {
        return namingService;
    }
}
