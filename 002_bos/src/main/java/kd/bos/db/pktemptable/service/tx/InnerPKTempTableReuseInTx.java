package kd.bos.db.pktemptable.service.tx;

import java.util.Map;

import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

/**
 * 事务内可复用的临时表
 */
@OnlyUseFor("inner")
public interface InnerPKTempTableReuseInTx extends InnerPKTempTable {
    /**
     * 该临时表内数据量
     * @return 临时表内的数据总量
     */
    long count();

    /**
     * 正在使用的数据量
     * @return 未关闭版本内的数据量
     */
    long inUseDataCount();

    /**
     * 已被close的数据版本和数据量映射表
     * @return Map<Integer, Integer>
     */
    Map<Integer, Integer> getClosedDataVersionMap();

    /**
     * 清理可回收的数据并更新版本号，使得下次插入数据时，会使用新的版本号
     */
    void reuseInTx();
}
