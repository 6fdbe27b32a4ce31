package com.alibaba.dubbo.rpc.protocol.http;

/**
 * Takes the place of Dubbo's class of this name, which Dubbo's {@link HttpProtocol} creates for every service it
 * exports over http: so each call over Dubbo's http protocol is served by {@link ExtHttpInvokerServiceExporter}.
 * Like AvailableCluster, it takes effect because the project's classes come before the Dubbo jar on the class path.
 * As Dubbo's class does, it reads calls through Dubbo's {@link CodebaseAwareObjectInputStream}, which refuses the
 * blacklisted classes when {@code dubbo.security.serialization.check} is true.
 */
public class HttpInvokerServiceExporter extends ExtHttpInvokerServiceExporter {
}
