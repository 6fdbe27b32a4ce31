/*
 * Stand-in for a Nacos naming server, which Maven Central does not serve as a library. It speaks the gRPC protocol of
 * the nacos-client in the build (2.x: the client's port + 1000), using the client's own protocol classes, and does the
 * naming work that the client asks for: connection check and set-up, health check, registering and deregistering
 * ephemeral instances, subscribing to and querying a service (instances are kept in memory), and pushing a service's
 * new instance list to the connected clients. An ephemeral instance goes when the connection of the client that
 * registered it closes. It listens on the loopback address only; its main method starts one.
 */
package nacos.naming;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.grpc.auto.BiRequestStreamGrpc;
import com.alibaba.nacos.api.grpc.auto.Payload;
import com.alibaba.nacos.api.grpc.auto.RequestGrpc;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.api.naming.remote.NamingRemoteConstants;
import com.alibaba.nacos.api.naming.remote.request.InstanceRequest;
import com.alibaba.nacos.api.naming.remote.request.NotifySubscriberRequest;
import com.alibaba.nacos.api.naming.remote.request.ServiceQueryRequest;
import com.alibaba.nacos.api.naming.remote.request.SubscribeServiceRequest;
import com.alibaba.nacos.api.naming.remote.response.InstanceResponse;
import com.alibaba.nacos.api.naming.remote.response.QueryServiceResponse;
import com.alibaba.nacos.api.naming.remote.response.SubscribeServiceResponse;
import com.alibaba.nacos.api.remote.request.HealthCheckRequest;
import com.alibaba.nacos.api.remote.request.Request;
import com.alibaba.nacos.api.remote.request.ServerCheckRequest;
import com.alibaba.nacos.api.remote.response.ErrorResponse;
import com.alibaba.nacos.api.remote.response.HealthCheckResponse;
import com.alibaba.nacos.api.remote.response.Response;
import com.alibaba.nacos.api.remote.response.ResponseCode;
import com.alibaba.nacos.api.remote.response.ServerCheckResponse;
import com.alibaba.nacos.common.remote.PayloadRegistry;
import com.alibaba.nacos.common.remote.client.grpc.GrpcUtils;
import com.alibaba.nacos.shaded.io.grpc.Attributes;
import com.alibaba.nacos.shaded.io.grpc.Context;
import com.alibaba.nacos.shaded.io.grpc.Contexts;
import com.alibaba.nacos.shaded.io.grpc.Grpc;
import com.alibaba.nacos.shaded.io.grpc.Metadata;
import com.alibaba.nacos.shaded.io.grpc.Server;
import com.alibaba.nacos.shaded.io.grpc.ServerCall;
import com.alibaba.nacos.shaded.io.grpc.ServerCallHandler;
import com.alibaba.nacos.shaded.io.grpc.ServerInterceptor;
import com.alibaba.nacos.shaded.io.grpc.ServerTransportFilter;
import com.alibaba.nacos.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import com.alibaba.nacos.shaded.io.grpc.stub.StreamObserver;

public class NacosNamingServer {
    /** The distance between the address the client is given and its gRPC port (the client's default). */
    private static final int GRPC_PORT_OFFSET = 1000;
    /** The client connection (the client's address) that a request came on. */
    private static final Context.Key<SocketAddress> CONNECTION = Context.key("connection");

    private final Map<String, List<Instance>> services = new ConcurrentHashMap<>();
    /** The register requests that came on each client connection. */
    private final Map<SocketAddress, List<InstanceRequest>> registrations = new ConcurrentHashMap<>();
    private final List<StreamObserver<Payload>> streams = new CopyOnWriteArrayList<>();
    private final AtomicLong pushIds = new AtomicLong();
    private Server server;

    /**
     * Starts a server and waits until it is stopped.
     *
     * @param args the port that clients are given, e.g. 8848 (the server listens on it + 1000)
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        NacosNamingServer naming = start(Integer.parseInt(args[0]) + GRPC_PORT_OFFSET);
        System.out.println("Nacos naming server at " + naming.getAddress());
        naming.server.awaitTermination();
    }

    /**
     * Starts a server on a free loopback port.
     */
    public static NacosNamingServer start() throws IOException {
        return start(0);
    }

    private static NacosNamingServer start(int grpcPort) throws IOException {
        NacosNamingServer naming = new NacosNamingServer();
        PayloadRegistry.init();
        naming.server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), grpcPort))
                .addService(naming.new RequestService()).addService(naming.new StreamService())
                .intercept(new ServerInterceptor() {
                    @Override
                    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
                            Metadata headers, ServerCallHandler<ReqT, RespT> next) {
                        Context context = Context.current().withValue(CONNECTION,
                                call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
                        return Contexts.interceptCall(context, call, headers, next);
                    }
                }).addTransportFilter(new ServerTransportFilter() {
                    @Override
                    public void transportTerminated(Attributes transportAttrs) {
                        // null for a connection that never became ready
                        if (transportAttrs != null) {
                            naming.dropConnection(transportAttrs.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR));
                        }
                    }
                }).build().start();
        return naming;
    }

    /**
     * The server address to give the client ({@code serverAddr}).
     */
    public String getAddress() {
        return "127.0.0.1:" + (server.getPort() - GRPC_PORT_OFFSET);
    }

    public void stop() {
        server.shutdownNow();
    }

    private Response handle(Request request) {
        if (request instanceof ServerCheckRequest) {
            return new ServerCheckResponse(UUID.randomUUID().toString(), false);
        }
        if (request instanceof HealthCheckRequest) {
            return new HealthCheckResponse();
        }
        if (request instanceof InstanceRequest) {
            return handleInstance((InstanceRequest) request);
        }
        if (request instanceof SubscribeServiceRequest) {
            SubscribeServiceRequest r = (SubscribeServiceRequest) request;
            return new SubscribeServiceResponse(ResponseCode.SUCCESS.getCode(), "success",
                    serviceInfo(r.getNamespace(), r.getGroupName(), r.getServiceName(), r.getClusters()));
        }
        if (request instanceof ServiceQueryRequest) {
            ServiceQueryRequest r = (ServiceQueryRequest) request;
            return QueryServiceResponse.buildSuccessResponse(
                    serviceInfo(r.getNamespace(), r.getGroupName(), r.getServiceName(), r.getCluster()));
        }
        return ErrorResponse.build(NacosException.SERVER_ERROR,
                "not served here: " + request.getClass().getSimpleName());
    }

    private Response handleInstance(InstanceRequest request) {
        String key = key(request.getNamespace(), request.getGroupName(), request.getServiceName());
        Instance instance = request.getInstance();
        List<Instance> instances = services.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        instances.removeIf(i -> i.getIp().equals(instance.getIp()) && i.getPort() == instance.getPort()
                && String.valueOf(i.getClusterName()).equals(String.valueOf(instance.getClusterName())));
        if (NamingRemoteConstants.REGISTER_INSTANCE.equals(request.getType())) {
            instance.setServiceName(request.getGroupName() + "@@" + request.getServiceName());
            instances.add(instance);
            registrations.computeIfAbsent(CONNECTION.get(), c -> new CopyOnWriteArrayList<>()).add(request);
        } else if (!NamingRemoteConstants.DE_REGISTER_INSTANCE.equals(request.getType())) {
            return ErrorResponse.build(NacosException.SERVER_ERROR, "not served here: " + request.getType());
        }
        push(serviceInfo(request.getNamespace(), request.getGroupName(), request.getServiceName(), ""));
        return new InstanceResponse(request.getType());
    }

    /**
     * Removes the instances that were registered on a client connection that has closed.
     */
    private void dropConnection(SocketAddress connection) {
        List<InstanceRequest> requests = connection == null ? null : registrations.remove(connection);
        if (requests == null) {
            return;
        }
        for (InstanceRequest r : requests) {
            List<Instance> instances = services.get(key(r.getNamespace(), r.getGroupName(), r.getServiceName()));
            if (instances != null && instances.removeIf(i -> i == r.getInstance())) {
                push(serviceInfo(r.getNamespace(), r.getGroupName(), r.getServiceName(), ""));
            }
        }
    }

    private ServiceInfo serviceInfo(String namespace, String groupName, String serviceName, String clusters) {
        ServiceInfo info = new ServiceInfo();
        info.setName(serviceName);
        info.setGroupName(groupName);
        info.setClusters(clusters);
        List<Instance> instances = services.get(key(namespace, groupName, serviceName));
        info.setHosts(instances == null ? new ArrayList<>() : new ArrayList<>(instances));
        info.setLastRefTime(System.currentTimeMillis());
        return info;
    }

    private void push(ServiceInfo info) {
        NotifySubscriberRequest request = NotifySubscriberRequest.buildNotifySubscriberRequest(info);
        request.setRequestId(String.valueOf(pushIds.incrementAndGet()));
        Payload payload = GrpcUtils.convert(request);
        for (StreamObserver<Payload> stream : streams) {
            try {
                synchronized (stream) {
                    stream.onNext(payload);
                }
            } catch (RuntimeException e) {
                // the client has gone
                streams.remove(stream);
            }
        }
    }

    private static String key(String namespace, String groupName, String serviceName) {
        return namespace + "##" + groupName + "@@" + serviceName;
    }

    private class RequestService extends RequestGrpc.RequestImplBase {
        @Override
        public void request(Payload payload, StreamObserver<Payload> responseObserver) {
            Request request = (Request) GrpcUtils.parse(payload);
            Response response = handle(request);
            response.setRequestId(request.getRequestId());
            responseObserver.onNext(GrpcUtils.convert(response));
            responseObserver.onCompleted();
        }
    }

    /**
     * The stream on which a client sets up its connection and answers pushes; both are only read.
     */
    private class StreamService extends BiRequestStreamGrpc.BiRequestStreamImplBase {
        @Override
        public StreamObserver<Payload> requestBiStream(StreamObserver<Payload> toClient) {
            streams.add(toClient);
            return new StreamObserver<Payload>() {
                @Override
                public void onNext(Payload payload) {
                }

                @Override
                public void onError(Throwable t) {
                    streams.remove(toClient);
                }

                @Override
                public void onCompleted() {
                    streams.remove(toClient);
                    synchronized (toClient) {
                        toClient.onCompleted();
                    }
                }
            };
        }
    }
}
