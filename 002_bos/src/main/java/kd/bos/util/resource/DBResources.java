package kd.bos.util.resource;

/**
 * Multi-language texts of the DB engine.
 */
public class DBResources {
    public static String getString(String defaultText, String resourceKey, String project, Object... args) {
        return Resources.getString(defaultText, resourceKey, project, args);
    }
}
