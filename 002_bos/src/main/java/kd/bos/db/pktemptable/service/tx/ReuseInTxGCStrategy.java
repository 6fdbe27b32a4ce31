package kd.bos.db.pktemptable.service.tx;

import java.util.Set;

/**
 * @Description 用于确定哪些事务版本的数据可以清理的策略
 */
public interface ReuseInTxGCStrategy {

    /**
     * @param table Reuse临时表
     * @return 确定待清理的数据所属事务版本
     */
    Set<Integer> getClearVersionSet(InnerPKTempTableReuseInTx table);

    /**
     * @return ReuseInTxGCStrategy默认实现
     */
    static ReuseInTxGCStrategy getInstance() {
        // Returns the shared threshold-based singleton; InnerPKTempTableReuseInTxImpl takes it
        // once at construction.
        return ReuseInTxGCClearByThresholdStrategy.INSTANCE;
    }
}
