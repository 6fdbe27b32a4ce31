package kd.bos.dc.utils;

import kd.bos.instance.Instance;

/**
 * The cluster whose tenants and data centers this instance uses.
 */
public class ClusterUtil {

    private ClusterUtil() {
    }

    public static String getClusterNameForUsingDataCenter() {
        return Instance.getClusterName();
    }
}
