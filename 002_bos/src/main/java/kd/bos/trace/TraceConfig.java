package kd.bos.trace;

import kd.bos.util.ConfigurationUtil;

/**
 * The trace switches, read from the configuration. Tracing is off unless {@code trace.enable} is true; once on, each
 * span type ({@code trace.<type>.enable}) and each tag of a type ({@code trace.<type>.<tag>.enable}) is on unless
 * switched off.
 */
public class TraceConfig {
    public static boolean isTraceEnable() {
        return ConfigurationUtil.getBoolean("trace.enable", false);
    }

    public static boolean isTypeEnable(String type) {
        return isTraceEnable() && ConfigurationUtil.getBoolean("trace." + type + ".enable", true);
    }

    public static boolean isTagEnable(String type, String tag) {
        return isTypeEnable(type) && ConfigurationUtil.getBoolean("trace." + type + "." + tag + ".enable", true);
    }
}
