/*
 * Writes seven apicall tags onto a span, one per argument, straight on the InnerSpan, so the
 * TraceConfig tag switches are not consulted; a repeated call overwrites the earlier values.
 */
package kd.bos.trace.reporter.apicall;

import kd.bos.trace.core.InnerSpan;

/**
 * Tags a span with the API call it makes to another microservice.
 */
public class APICallTagInject {
    public static void setMserviceTag(InnerSpan span, String localIp, String remoteAddress, String protocol,
            String serviceName, String methodName, String appId, String destInstance) {
        span.tag("apicall.source.ip", localIp);
        span.tag("apicall.dest.address", remoteAddress);
        span.tag("apicall.protocol", protocol);
        span.tag("apicall.service", serviceName);
        span.tag("apicall.method", methodName);
        span.tag("apicall.appid", appId);
        span.tag("apicall.dest.instance", destInstance);
    }
}
