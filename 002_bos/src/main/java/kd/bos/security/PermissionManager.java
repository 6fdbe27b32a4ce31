package kd.bos.security;

/**
 * Guards internal services: while security is enabled (KDReflection.isEnableSecurity), a service
 * that calls check() first refuses a customer-code caller.
 */
public final class PermissionManager {

    private PermissionManager() {
    }

    /**
     * Throws a SecurityException where security is enabled and the code that called the method
     * calling check() is customer code.
     */
    public static void check() {
        if (!KDReflection.isEnableSecurity()) {
            return;
        }
        KDCallerInfo service = KDReflection.getCallerClassUntilNot(PermissionManager.class);
        if (service.getCallerClass() == null) {
            return;
        }
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(PermissionManager.class, service.getCallerClass());
        if (KDReflection.isCustomerClass(caller.getCallerClass())) {
            throw KDReflection.securityException("No permission: " + caller.getCallerClass().getName() + '#'
                    + KDReflection.getCallerMethodName(caller.getCallStackDepth()) + " calls " + service.getCallerClass().getName());
        }
    }
}
