/*
 * A view of one catalog Column: BaseDB.getFieldInfo builds one FieldInfo per column of a table,
 * and every getter reads straight from the wrapped Column.
 */
package kd.bos.db;

import kd.bos.xdb.tablemanager.meta.Column;

/**
 * A column of a table as the catalog describes it.
 */
public class FieldInfo {
    private final Column column;

    /**
     * Package-private, so only code in kd.bos.db can create one.
     */
    FieldInfo(Column column) {
        this.column = column;
    }

    public String getName() {
        return column.getColumnName();
    }

    public String getDataType() {
        return column.getDataType();
    }

    public long getLength() {
        return column.getDataLength();
    }

    public int getPrecision() {
        return column.getDataPrecision();
    }

    public int getScale() {
        return column.getDataScale();
    }

    public boolean isNullable() {
        return column.isNullable();
    }

    public Object getDefaultValue() {
        return column.getDataDefault();
    }

    public String getComment() {
        return column.getColumnComment();
    }
}
