/*
 * Orders reusable in-transaction temp tables by rising amount of in-use data, sorting the given
 * list in place and returning it; a null or empty input yields an empty list.
 */
package kd.bos.db.pktemptable.service.tx;

import java.util.Collections;
import java.util.List;

/**
 * @Description 按正在使用的数据量排序
 */
class ReuseInTxSortInUseFirstStrategy implements ReuseInTxSortStrategy {

    static final ReuseInTxSortInUseFirstStrategy INSTANCE = new ReuseInTxSortInUseFirstStrategy();

    @Override
    public List<InnerPKTempTableReuseInTx> sort(List<InnerPKTempTableReuseInTx> srcList) {
        if (srcList == null || srcList.isEmpty()) {
            return Collections.emptyList();
        }
        srcList.sort((o1, o2) -> (int) (o1.inUseDataCount() - o2.inUseDataCount()));
        return srcList;
    }

}
