package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named implementations of an extension interface. The names are read from the class-path resources
 * META-INF/kd-extensions/&lt;interface name&gt;.properties, lines name=implementation class; where
 * several resources give one name, the first on the class path wins. One instance (made with the
 * public no-arg constructor) is kept per name.
 */
public final class ExtensionFactory<T> {

    private static final String RESOURCE_DIR = "META-INF/kd-extensions/";

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;
    private final Map<String, T> extensions = new ConcurrentHashMap<>();
    private volatile Map<String, String> classNames;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, t -> new ExtensionFactory<>(type));
    }

    /**
     * The implementation registered under the name.
     *
     * @throws IllegalArgumentException where no implementation is registered under it
     * @throws IllegalStateException where the implementation cannot be made
     */
    public T getExtension(String name) {
        return extensions.computeIfAbsent(name, this::create);
    }

    private T create(String name) {
        String className = getClassNames().get(name);
        if (className == null) {
            throw new IllegalArgumentException("No extension of " + type.getName() + " is named " + name + " in "
                    + RESOURCE_DIR + type.getName() + ".properties");
        }
        try {
            Class<?> cls = Class.forName(className, true, getClassLoader());
            return type.cast(cls.getConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create the extension " + name + " of " + type.getName() + ": " + className, e);
        }
    }

    private Map<String, String> getClassNames() {
        Map<String, String> names = classNames;
        if (names == null) {
            names = new HashMap<>();
            try {
                Enumeration<URL> urls = getClassLoader().getResources(RESOURCE_DIR + type.getName() + ".properties");
                while (urls.hasMoreElements()) {
                    Properties p = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                    for (String key : p.stringPropertyNames()) {
                        names.putIfAbsent(key.trim(), p.getProperty(key).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the extensions of " + type.getName(), e);
            }
            classNames = names;
        }
        return names;
    }

    private ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : type.getClassLoader();
    }
}
