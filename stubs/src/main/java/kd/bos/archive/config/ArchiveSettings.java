/*
 * Part of the stand-in for the archive module: reads the settings the archive stand-ins answer from (see
 * AccountEnable, ArchiveService and ArchiveConfigLoaderImpl for the keys).
 */
package kd.bos.archive.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings are read through ConfigurationUtil on every call, so a changed value (also one published in the
 * configuration centre) is seen at once.
 */
public final class ArchiveSettings {
    private ArchiveSettings() {
    }

    /**
     * The trimmed value of the setting; null when it is unset or blank.
     */
    public static String get(String key) {
        String value = ConfigurationUtil.getString(key, null);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * The comma-separated items of the setting, trimmed, without blank ones; empty when the setting is unset.
     */
    public static List<String> list(String key) {
        return split(get(key));
    }

    /**
     * The comma-separated items of the text, trimmed, without blank ones; empty for null.
     */
    public static List<String> split(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
