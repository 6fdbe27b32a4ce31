package kd.bos.config.client.util;

import kd.bos.zk.ZKFactory;

/**
 * Paths of the configuration centre.
 */
public class ConfigUtils {
    /**
     * The ZooKeeper node under which the configuration centre keeps the properties common to a cluster, one child
     * node per property: {@code <root of configUrl><clusterName>/config/common/prop}.
     */
    public static String getCommonPropertyPath(String clusterName) {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + clusterName + "/config/common/prop";
    }
}
