/*
 * Builds a temporary table name from TMP_, the type's prefix and a generated long ID written in
 * base 36.
 */
package kd.bos.db.pktemptable.utils;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.id.ID;

public final class PKTempTableNameUtils {

    private static final String TABLE_NAME_TPL = "TMP_%s";

    private PKTempTableNameUtils() {

    }

    public static String randomName(PKTempTableType type) {
        return String.format(TABLE_NAME_TPL, type.getPrefix() + ID.longTo36Radix(ID.genLongId()));
    }
}
