package kd.bos.service;

/**
 * The generic entry of the microservices: calls a method of a service named by {@code serviceName}
 * (see {@link kd.bos.service.invoke.MServiceFactory}).
 */
public interface InvokeService {
    Object invoke(String serviceName, String methodName, Object... params);
}
