package kd.bos.trace.reporter.topology;

import kd.bos.trace.core.InnerSpan;

/**
 * Tags a span with the edge of the service topology that it crosses.
 */
public class TopologyTagInject {
    public static void setMserviceTag(InnerSpan span, String destAppName, String protocol, String destInstance,
            String appId) {
        span.tag("topology.dest.app", destAppName);
        span.tag("topology.protocol", protocol);
        span.tag("topology.dest.instance", destInstance);
        span.tag("topology.appid", appId);
    }
}
