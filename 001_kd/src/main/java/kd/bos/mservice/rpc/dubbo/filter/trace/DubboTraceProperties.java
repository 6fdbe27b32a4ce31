package kd.bos.mservice.rpc.dubbo.filter.trace;

import kd.bos.util.ConfigurationUtil;

/**
 * The Dubbo switch of tracing ({@code dubbo.trace.enable}, on unless switched off); it works together with the
 * global trace switch.
 */
public class DubboTraceProperties {
    public static boolean isTraceEnable() {
        return ConfigurationUtil.getBoolean("dubbo.trace.enable", true);
    }
}
