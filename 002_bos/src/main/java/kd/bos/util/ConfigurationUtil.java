package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

/**
 * The platform's configuration, read from the system properties. An {@code observe*} callback is called once at
 * registration with the current value, and again whenever the value changes in the configuration centre: where the
 * system property {@code configUrl} names a ZooKeeper, the key's node
 * {@code ConfigUtils.getCommonPropertyPath(cluster) + "/" + key} (UTF-8 text). The centre's value is copied into the
 * system property before the callbacks run, so the getters see it too; a deleted node clears the system property.
 * Callbacks of changes run one after another on one thread of their own.
 */
public class ConfigurationUtil {
    private static final Log log = LogFactory.getLog(ConfigurationUtil.class);
    private static final Map<String, List<Consumer<String>>> observers = new ConcurrentHashMap<>();
    private static final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ConfigurationUtil-notifier");
        t.setDaemon(true);
        return t;
    });

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return get(key, defaultValue, Boolean::parseBoolean);
    }

    public static int getInteger(String key, int defaultValue) {
        return get(key, defaultValue, Integer::parseInt);
    }

    public static void observeString(String key, String defaultValue, Consumer<String> onChange) {
        watch(key, value -> onChange.accept(getString(key, defaultValue)));
        onChange.accept(getString(key, defaultValue));
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> onChange) {
        watch(key, value -> onChange.accept(getBoolean(key, defaultValue)));
        onChange.accept(getBoolean(key, defaultValue));
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> onChange) {
        watch(key, value -> onChange.accept(getInteger(key, defaultValue)));
        onChange.accept(getInteger(key, defaultValue));
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> onChange) {
        watch(key, value -> onChange.accept(get(key, defaultValue, Long::parseLong)));
        onChange.accept(get(key, defaultValue, Long::parseLong));
    }

    /**
     * Registers a listener for later changes of the value; it is not called at registration. It gets the key and the
     * new value, a String (null when the node was deleted).
     */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
        watch(key, value -> listener.onChange(key, value));
    }

    private static <T> T get(String key, T defaultValue, Function<String, T> parser) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : parser.apply(value.trim());
    }

    /**
     * The first observer of a key starts a cache of the key's node and takes the node's value, if any, into the
     * system property; changes after that are handed to the key's observers.
     */
    private static synchronized void watch(String key, Consumer<String> observer) {
        String zkUrl = System.getProperty("configUrl");
        if (zkUrl == null || zkUrl.trim().isEmpty()) {
            return;
        }
        List<Consumer<String>> keyObservers = observers.get(key);
        if (keyObservers == null) {
            keyObservers = new CopyOnWriteArrayList<>();
            observers.put(key, keyObservers);
            startCache(zkUrl, key);
        }
        keyObservers.add(observer);
    }

    private static void startCache(String zkUrl, String key) {
        CuratorFramework client = ZKFactory.getZKClient(zkUrl);
        String path = ConfigUtils.getCommonPropertyPath(Instance.getClusterName()) + "/" + key;
        CountDownLatch initialized = new CountDownLatch(1);
        CuratorCache cache = CuratorCache.build(client, path, CuratorCache.Options.SINGLE_NODE_CACHE);
        cache.listenable().addListener(CuratorCacheListener.builder()
                .forCreatesAndChanges((oldNode, node) -> changed(key, node.getData()))
                .forDeletes(oldNode -> changed(key, null))
                .forInitialized(initialized::countDown)
                .afterInitialized()
                .build());
        cache.start();
        try {
            if (initialized.await(client.getZookeeperClient().getConnectionTimeoutMs(), TimeUnit.MILLISECONDS)) {
                cache.get(path).ifPresent(node -> setProperty(key, node.getData()));
            } else {
                log.warn("Configuration " + key + ": no answer from " + zkUrl + " yet, the local value stays.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void changed(String key, byte[] data) {
        notifier.execute(() -> {
            String value = setProperty(key, data);
            for (Consumer<String> observer : observers.getOrDefault(key, Collections.emptyList())) {
                try {
                    observer.accept(value);
                } catch (RuntimeException e) {
                    log.error("Observer of configuration " + key + " failed on the value " + value, e);
                }
            }
        });
    }

    private static String setProperty(String key, byte[] data) {
        if (data == null) {
            System.clearProperty(key);
            return null;
        }
        String value = new String(data, StandardCharsets.UTF_8);
        System.setProperty(key, value);
        return value;
    }
}
