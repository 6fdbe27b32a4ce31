package kd.bos.db.pktemptable.service.tx;

import java.util.List;

/**
 * @Description 事务内可复用临时表的排序策略
 */
public interface ReuseInTxSortStrategy {

    /**
     * 对于传入的列表进行排序
     * @param srcList 待排序列表
     * @return 排序完成的列表
     */
    List<InnerPKTempTableReuseInTx> sort(List<InnerPKTempTableReuseInTx> srcList);

    /**
     * @return ReuseInTxSortStrategy默认实现
     */
    static ReuseInTxSortStrategy getInstance() {
        // Returns the shared ascending in-use sorter, which reorders the caller's list in place.
        return ReuseInTxSortInUseFirstStrategy.INSTANCE;
    }
}
