package kd.bos.util.resource;

/**
 * Multi-language texts, looked up by default text first.
 */
public class Resources {
    public static String getString(String defaultText, String resourceKey, String project, Object... args) {
        return kd.bos.bundle.Resources.get(project, resourceKey, defaultText, args);
    }
}
