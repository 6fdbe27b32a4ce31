/*
 * Decides which closed versions of a reusable in-transaction temp table to delete. It picks none
 * until the rows of closed versions reach the configured clean threshold, and then picks all
 * closed versions at once; versions still in use are never chosen.
 */
package kd.bos.db.pktemptable.service.tx;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.db.pktemptable.config.PKTempTableConfig;

/**
 * @Description 用于确定哪些事务版本的数据可以清理的策略
 * <pre>
 * 根据当前{@link InnerPKTempTableReuseInTx#count()}和{@link InnerPKTempTableReuseInTx#inUseDataCount()}判断执行清理逻辑，
 * 只清理已关闭版本的数据
 * </pre>
 */
class ReuseInTxGCClearByThresholdStrategy implements ReuseInTxGCStrategy {

    static final ReuseInTxGCClearByThresholdStrategy INSTANCE = new ReuseInTxGCClearByThresholdStrategy();

    /**
     * @param table Reuse临时表
     * @return 确定待清理的数据所属事务版本
     */
    @Override
    public Set<Integer> getClearVersionSet(InnerPKTempTableReuseInTx table) {
        if (table.getClosedDataVersionMap().isEmpty()) {
            return Collections.emptySet();
        }
        // Example: count 1000 and inUseDataCount 200 leave 800 closed rows, and with a threshold
        // of 500 every closed version is returned.
        if (table.count() - table.inUseDataCount() >= PKTempTableConfig.getTxTempTableCleanThreshold()) {
            // 不删除还在使用的数据
            return new HashSet<>(table.getClosedDataVersionMap().keySet());
        }
        return Collections.emptySet();
    }
}
