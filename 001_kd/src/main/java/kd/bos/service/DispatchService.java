package kd.bos.service;

/**
 * The RPC dispatcher between apps: calls a method of a service named by {@code serviceName}, as
 * {@link InvokeService} does.
 */
public interface DispatchService {
    Object invoke(String serviceName, String methodName, Object... params);
}
