package kd.bos.util;

/**
 * Told when a configuration value changes.
 */
public interface ConfigurationChangeListener {
    void onChange(Object key, Object newValue);
}
