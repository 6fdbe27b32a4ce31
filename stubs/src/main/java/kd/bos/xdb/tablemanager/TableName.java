/*
 * Stand-in for the sharding engine's table name (kd.bos.xdb). The stand-in engine does not split tables into shards,
 * so a table's original name is the name itself, in the lower case that the engine compares names in.
 */
package kd.bos.xdb.tablemanager;

import java.util.Locale;

public class TableName {
    private final String originalName;

    private TableName(String originalName) {
        this.originalName = originalName;
    }

    public static TableName of(String name) {
        return new TableName(name.toLowerCase(Locale.ROOT));
    }

    public String getOriginalName() {
        return originalName;
    }
}
