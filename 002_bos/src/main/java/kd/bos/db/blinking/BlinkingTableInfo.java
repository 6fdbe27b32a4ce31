package kd.bos.db.blinking;

/**
 * 表在slave上的同步信息
 * <p>
 * sync: the table is one the sync service copies to the slave; last: the slave has caught up with the table's latest
 * position. Equality is identity, so the flags may change while the info is in a set.
 */
public class BlinkingTableInfo {
    private String tableName;
    private boolean sync;
    private boolean last;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
