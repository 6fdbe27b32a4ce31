package kd.bos.security;

import java.util.HashSet;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;

/**
 * Who calls: the stack walk behind the platform's checks that customer code (classes loaded by a
 * class loader outside the platform's, such as a plug-in's) does not call internal services. The
 * checks apply while security.enable is true.
 */
public final class KDReflection {

    private KDReflection() {
    }

    public static boolean isEnableSecurity() {
        return ConfigurationUtil.getBoolean("security.enable", false);
    }

    /**
     * The nearest caller on the stack that is none of the given classes (nor this class).
     */
    public static KDCallerInfo getCallerClassUntilNot(Class<?>... classes) {
        Set<String> skipped = new HashSet<>();
        skipped.add(KDReflection.class.getName());
        for (Class<?> c : classes) {
            skipped.add(c.getName());
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            String className = stack[i].getClassName();
            if (!skipped.contains(className)) {
                return new KDCallerInfo(load(className), stack.length - 1 - i);
            }
        }
        return new KDCallerInfo(null, -1);
    }

    /**
     * Whether the class was loaded by a class loader that is neither the platform's nor one of its
     * parents.
     */
    public static boolean isCustomerClass(Class<?> cls) {
        if (cls == null || cls.getClassLoader() == null) {
            return false;
        }
        for (ClassLoader l = KDReflection.class.getClassLoader(); l != null; l = l.getParent()) {
            if (l == cls.getClassLoader()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The method at the depth (counted from the bottom of the stack, as KDCallerInfo gives it) of
     * the current stack.
     */
    public static String getCallerMethodName(int depth) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i = stack.length - 1 - depth;
        return i >= 0 && i < stack.length ? stack[i].getMethodName() : null;
    }

    public static RuntimeException securityException(String msg) {
        return new SecurityException(msg);
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, false, KDReflection.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                return loader == null ? null : Class.forName(className, false, loader);
            } catch (ClassNotFoundException | LinkageError e2) {
                return null;
            }
        }
    }
}
