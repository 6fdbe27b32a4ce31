package kd.bos.config.client.util;

/**
 * Paths of the configuration centre.
 */
public class ConfigUtils {
    /**
     * The node under which the configuration centre keeps the properties common to a cluster.
     */
    public static String getCommonPropertyPath(String clusterName) {
        return "/" + clusterName + "/config/common";
    }
}
