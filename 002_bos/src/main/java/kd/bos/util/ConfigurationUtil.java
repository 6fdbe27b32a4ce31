package kd.bos.util;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The platform's configuration, read from the system properties. An {@code observe*} callback is called once at
 * registration with the current value.
 */
public class ConfigurationUtil {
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
        onChange.accept(getString(key, defaultValue));
    }

    public static void observeBoolean(String key, boolean defaultValue, Consumer<Boolean> onChange) {
        onChange.accept(getBoolean(key, defaultValue));
    }

    public static void observeInteger(String key, int defaultValue, Consumer<Integer> onChange) {
        onChange.accept(getInteger(key, defaultValue));
    }

    public static void observeLong(String key, long defaultValue, Consumer<Long> onChange) {
        onChange.accept(get(key, defaultValue, Long::parseLong));
    }

    /**
     * Registers a listener for later changes of the value; it is not called at registration.
     */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
    }

    private static <T> T get(String key, T defaultValue, Function<String, T> parser) {
        String value = System.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : parser.apply(value.trim());
    }
}
