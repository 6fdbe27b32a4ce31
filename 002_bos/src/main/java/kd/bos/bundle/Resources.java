package kd.bos.bundle;

/**
 * Multi-language texts. No language bundles ship, so the default text is returned, formatted with the arguments.
 */
public class Resources {
    public static String get(String project, String key, String defaultText, Object... args) {
        if (args == null || args.length == 0 || defaultText == null) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
