/*
 * Exports ContextEcho and Dispatcher over Dubbo's http protocol on Tomcat, with Dubbo's
 * serialization check switched on and java.net.URL blacklisted. Some tests call through Dubbo's
 * own http consumer. Others use post, which writes a Spring RemoteInvocation with Java
 * serialization, optionally adds the DATACODEC_TYPE_KEY header, and reads the result either as a
 * plain Java object or through the named codec. The invocation's attributes carry the invoke
 * context, the codec type and the generic interface name.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import kd.bos.mservice.rpc.dubbo.DubboTestSupport;
import kd.bos.mservice.rpc.dubbo.EchoService;
import kd.bos.mservice.rpc.dubbo.EchoServiceImpl;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.service.InvokeService;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;

/**
 * Services exported over Dubbo's http protocol (embedded Tomcat). The KD consumer's side of the wire (codec header,
 * invocation attributes, arguments as codec bytes) is written out here by hand.
 */
class ExtHttpInvokerServiceExporterTest {
    /**
     * An invoke context in the name=value form that KdContextCodec reads; its tenant t1 shows up
     * in the echoed answers.
     */
    private static final String CONTEXT = "tenantId=t1&accountId=a1";
    /**
     * The same codec encodes the arguments, is named in the header and attributes, and reads the
     * result.
     */
    private static final String CODEC = "hessian2";

    private static ServiceConfig<EchoService> echo;
    private static ServiceConfig<InvokeService> invoke;

    @BeforeAll
    static void export() {
        // Dubbo reads these once, at the first call it checks
        System.setProperty("dubbo.security.serialization.check", "true");
        // The blacklist entry is a regular expression; the escaped dots match the class name
        // java.net.URL literally.
        System.setProperty("dubbo.security.serialization.blacklist", "java\\.net\\.URL");
        ProtocolConfig http = DubboTestSupport.protocol("http", "tomcat");
        echo = DubboTestSupport.export(EchoService.class, new ContextEcho(), http, null);
        invoke = DubboTestSupport.export(InvokeService.class, new Dispatcher(), http, null);
    }

    @AfterAll
    static void unexport() {
        echo.unexport();
        invoke.unexport();
        System.clearProperty("dubbo.security.serialization.check");
        System.clearProperty("dubbo.security.serialization.blacklist");
    }

    @Test
    void servesDubbosOwnHttpConsumer() {
        // Confirms that the class loaded under Dubbo's name is the subclass that serves the calls.
        assertTrue(ExtHttpInvokerServiceExporter.class.isAssignableFrom(HttpInvokerServiceExporter.class));
        ReferenceConfig<EchoService> reference = DubboTestSupport.reference(EchoService.class,
                DubboTestSupport.url(echo));
        try {
            // Dubbo's own consumer sends no KD invoke context, so the answer carries "none".
            assertEquals("x@none", reference.get().echo("x"));
        } finally {
            reference.destroy();
        }
    }

    @Test
    void servesACallCarryingJdkClassesThatDubbosCheckerLists() {
        // Object as the parameter type, Collections$SingletonList as the argument
        ReferenceConfig<EchoService> reference = DubboTestSupport.reference(EchoService.class,
                DubboTestSupport.url(echo));
        try {
            // The parameter type is Object and the argument a JDK list class, and the call still
            // succeeds with the check switched on.
            assertEquals("java.util.Collections$SingletonList",
                    reference.get().describe(Collections.singletonList("a")));
        } finally {
            reference.destroy();
        }
    }

    @Test
    void decodesArgumentsAndWritesTheResultInTheNamedCodec() throws Throwable {
        // The argument travels as hessian2 bytes while the declared parameter type stays String.
        // The codec attribute tells the provider how to decode them.
        RemoteInvocation invocation = new RemoteInvocation("echo", new Class<?>[] { String.class },
                new Object[] { encode("x") });
        invocation.addAttribute("CONSUMER_KDINVOKECONTEXT_KEY", CONTEXT);
        invocation.addAttribute("DATACODEC_TYPE_KEY", CODEC);
        assertEquals("x@t1", post(echo, CODEC, invocation));
    }

    @Test
    void carriesTheInvokeContextOnABinaryCall() throws Throwable {
        RemoteInvocation invocation = new RemoteInvocation("echo", new Class<?>[] { String.class },
                new Object[] { "x" });
        invocation.addAttribute("CONSUMER_KDINVOKECONTEXT_KEY", CONTEXT);
        // With no codec, the argument is the plain String in Java serialization; the context
        // attribute is still honoured.
        assertEquals("x@t1", post(echo, null, invocation));
    }

    @Test
    void refusesACallCarryingAClassOnDubbosBlacklist() throws Exception {
        RemoteInvocation invocation = new RemoteInvocation("echo", new Class<?>[] { String.class },
                new Object[] { new URL("http://127.0.0.1/") });
        assertThrows(IOException.class, () -> post(echo, null, invocation));
    }

    @Test
    void givesInvokeServiceParametersTheTargetMethodsTypes() throws Throwable {
        // 3L reaches EchoServiceImpl.repeat(String, int) as an int
        RemoteInvocation invocation = new RemoteInvocation("invoke",
                new Class<?>[] { String.class, String.class, Object[].class },
                new Object[] { encode(EchoServiceImpl.class.getName()), encode("repeat"),
                        encode(new Object[] { "ab", 3L }) });
        // Names the generic interface, so the provider treats the first two arguments as the
        // service name and method name.
        invocation.addAttribute("invokeInterfaceKey", InvokeService.class.getName());
        invocation.addAttribute("DATACODEC_TYPE_KEY", CODEC);
        assertEquals("ababab", post(invoke, CODEC, invocation));
    }

    private static byte[] encode(Object value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KServiceSerializationFactory.getSerializer(CODEC).serialize(value, out);
        return out.toByteArray();
    }

    /**
     * Posts the invocation as the KD consumer does and returns the call's value (or throws its exception).
     */
    private static Object post(ServiceConfig<?> service, String codec, RemoteInvocation invocation)
            throws Throwable {
        HttpURLConnection connection = (HttpURLConnection) new URL(DubboTestSupport.url(service)).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The content type that Spring's http invoker sends with a serialized invocation.
        connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
        if (codec != null) {
            connection.setRequestProperty("DATACODEC_TYPE_KEY", codec);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
            out.writeObject(invocation);
        }
        try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
            // The provider echoes the codec header back. With no codec, getHeaderField returns
            // null, which matches.
            assertEquals(codec, connection.getHeaderField("DATACODEC_TYPE_KEY"));
            // The ObjectInputStream constructor has already consumed the Java stream header, so
            // the codec reads its bytes through that stream.
            RemoteInvocationResult result = codec == null ? (RemoteInvocationResult) in.readObject()
                    : KServiceSerializationFactory.getSerializer(codec).deserialize(in, RemoteInvocationResult.class);
            // recreate returns the call's value or throws the exception the call raised.
            return result.recreate();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Answers with the text and the tenant of the invoke context on the thread ("none" without one).
     */
    public static class ContextEcho extends EchoServiceImpl {
        @Override
        public String echo(String text) {
            // The test expects the exporter to have put the decoded context on the thread under
            // this key.
            KDInvokeContext context = (KDInvokeContext) ThreadTruck.get("PROVIDER_KDINVOKECONTEXT_KEY");
            return text + "@" + (context == null ? "none" : context.get("tenantId"));
        }
    }

    /**
     * Calls the named service's method, as the platform's InvokeService does.
     */
    public static class Dispatcher implements InvokeService {
        @Override
        public Object invoke(String serviceName, String methodName, Object... params) {
            try {
                Object service = MServiceFactory.getService(serviceName);
                // findServiceMethod picks the first public method with that name and argument
                // count. By this point the arguments already have that method's types, e.g. 3L has
                // become an int for repeat.
                return MServiceFactory.findServiceMethod(service.getClass(), methodName, params.length)
                        .invoke(service, params);
            } catch (ReflectiveOperationException e) {
                // InvocationTargetException is a ReflectiveOperationException, so an exception
                // thrown by the target method also arrives wrapped here.
                throw new IllegalStateException(e);
            }
        }
    }
}
