/*
 * Base for pooled primary-key temp tables that adds versioning: each operation on a table gets a
 * version number kept in a version column, and close can delete that version's rows before the
 * table returns to the pool.
 */
package kd.bos.db.pktemptable.service;

import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

@OnlyUseFor({"bos-dbengine", "bos-ormengine"})
public abstract class AbstractPKTempTable implements PKTempTable {
    /**
     * 获取表操作版本号，用于标识一次表的操作
     *
     * @return 表版本号
     */
    public abstract int getVersion();

    /**
     * 获取表版本列名
     *
     * @return 版本列
     */
    public abstract String getVersionFieldName();

    /**
     * 关闭表，并删除表中指定版本记录，返回临时表到池中
     *
     * @param deleteThisVersion 删除当前版本的数据
     */
    public abstract void close(boolean deleteThisVersion);

    public abstract boolean isReuseInTx();

}
