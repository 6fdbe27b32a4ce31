/*
 * Maps each temp-table kind to an int code and a table-name prefix character; valueOf(int) turns a
 * stored code back into its constant.
 */
package kd.bos.db.pktemptable;

import kd.bos.db.pktemptable.exception.PKTempTableException;

// 临时表类型，每种类型对应一个类型值和表名前缀
public enum PKTempTableType {
    LONG(1, 'A'),
    STRING(5, 'B'),
    BIG_STRING(10, 'C');

    private int value;
    private char prefix;

    PKTempTableType(int value, char prefix) {
        this.value = value;
        this.prefix = prefix;
    }

    public int getValue() {
        return this.value;
    }

    public char getPrefix() {
        return this.prefix;
    }

    /**
     * Overloads the enum's built-in valueOf(String); any code other than 1, 5 or 10 raises
     * PKTempTableException instead of returning null.
     */
    public static PKTempTableType valueOf(int value) {
        switch (value) {
            case 1:
                return LONG;
            case 5:
                return STRING;
            case 10:
                return BIG_STRING;
            default:
                throw new PKTempTableException("Unknown PKTempTableType enum: " + value);
        }
    }
}
