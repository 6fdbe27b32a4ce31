package kd.bos.govern;

import kd.bos.util.ConfigurationUtil;

/**
 * The service-governance switches, read from the configuration; all off unless switched on.
 */
public class GovernConfigs {
    public static boolean getTopologyEnable() {
        return ConfigurationUtil.getBoolean("govern.topology.enable", false);
    }

    public static boolean getApicallEnable() {
        return ConfigurationUtil.getBoolean("govern.apicall.enable", false);
    }

    public static boolean getBreakerEnable() {
        return ConfigurationUtil.getBoolean("govern.breaker.enable", false);
    }
}
