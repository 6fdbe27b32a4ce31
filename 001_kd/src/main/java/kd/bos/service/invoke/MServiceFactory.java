package kd.bos.service.invoke;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services reached through {@link kd.bos.service.InvokeService}. A service is named by the class that implements
 * it; one instance (made with its public no-argument constructor) serves all calls.
 */
public class MServiceFactory {
    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    /**
     * The class that defines the service.
     */
    public static Class<?> getServiceDefine(String serviceName) throws ClassNotFoundException {
        return Class.forName(serviceName);
    }

    public static Object getService(String serviceName) throws ClassNotFoundException {
        Object service = services.get(serviceName);
        if (service == null) {
            Class<?> cls = getServiceDefine(serviceName);
            try {
                service = cls.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + serviceName, e);
            }
            Object existing = services.putIfAbsent(serviceName, service);
            if (existing != null) {
                service = existing;
            }
        }
        return service;
    }

    /**
     * The first public method of the class with that name and number of parameters.
     */
    public static Method findServiceMethod(Class<?> cls, String methodName, int paramCount) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == paramCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + paramCount + " parameters in "
                + cls.getName());
    }
}
