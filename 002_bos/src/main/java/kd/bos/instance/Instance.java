package kd.bos.instance;

import java.lang.management.ManagementFactory;

import kd.bos.util.NetAddressUtils;

/**
 * This running instance of the platform: the cluster it belongs to and its own id.
 */
public class Instance {
    private static final String INSTANCE_ID = System.getProperty("instance.id",
            NetAddressUtils.getLocalIpAddress() + "-" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

    public static String getClusterName() {
        return System.getProperty("clusterName", "cluster");
    }

    public static String getAppName() {
        return System.getProperty("appName", "bos");
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
