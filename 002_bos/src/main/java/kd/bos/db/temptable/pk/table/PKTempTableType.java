/*
 * Names the three key types of PK temp table and builds and parses their table names: TEMP_, a
 * one-letter type tag, then an id.
 */
package kd.bos.db.temptable.pk.table;

import kd.bos.bundle.Resources;

public enum PKTempTableType {

    PK_LONG("A"),
    PK_STRING("B"),
    PK_BIGSTRING("C");

    public static final String TEMP_TABLE_PREFIX = "TEMP_";

    private String typeTag;

    PKTempTableType(String typeTag) {
        this.typeTag = typeTag;
    }

    /**
     * For example PK_LONG with id 42 gives TEMP_A42.
     */
    public  String genTableName(long id) {
        return TEMP_TABLE_PREFIX + typeTag + id;
    }

    public  String genTableName(String id) {
        return TEMP_TABLE_PREFIX + typeTag + id;
    }

    public static long getTableNameId(String tempTableName) {
        // Skips the prefix and the tag letter, so TEMP_A42 gives 42. A non-numeric rest throws
        // NumberFormatException.
        return Long.parseLong(tempTableName.substring(TEMP_TABLE_PREFIX.length() + 1));
    }

    public static PKTempTableType getTempTableTypeAndCheckName(String tempTableName) {
        // The tag is the character right after the prefix; a name too short to have one throws
        // before any check. A known tag with a non-numeric id, such as TEMP_Bx, breaks out of the
        // loop and reaches the IllegalArgumentException.
        String tag = String.valueOf(tempTableName.charAt(TEMP_TABLE_PREFIX.length()));
        for (PKTempTableType type : values()) {
            if (tag.equals(type.typeTag)) {
                try {
                    getTableNameId(tempTableName);
                    return type;
                }catch (NumberFormatException e){
                    break;
                }
            }
        }
        throw new IllegalArgumentException(Resources.get("bos-dbengine", "TempTableType_0", "临时表名不规范：", new Object[0]) + tempTableName);
    }

}
