/*
 * Holds an enum constant's default text, resource key and project, and resolves its display text
 * through Resources.get.
 */
package kd.bos.bundle.util;

import kd.bos.bundle.Resources;

/**
 * The multi-language text of an enum constant.
 */
public class MultiLangEnumBridge {
    private final String defaultText;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String defaultText, String resourceKey, String project) {
        this.defaultText = defaultText;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    public String loadKDString() {
        // No format arguments are passed, so Resources.get returns the default text unchanged.
        return Resources.get(project, resourceKey, defaultText);
    }
}
