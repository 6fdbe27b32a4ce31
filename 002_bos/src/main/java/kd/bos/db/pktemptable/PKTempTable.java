/*
 * Contract for a borrowed primary-key temporary table. Callers insert key values, read the table
 * name and key column to join against, and clear the table for reuse or close it when done; the
 * borrow time plus the configured use timeout decides when it has expired.
 */
package kd.bos.db.pktemptable;

import java.time.LocalDateTime;
import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;

public interface PKTempTable extends AutoCloseable {

    /**
     * 获取主键临时表表名
     */
    String getName();

    /**
     * 插入PK数据
     */
    void insert(Collection<?> pks);

    /**
     * 获取主键临时表的借出时间
     */
    LocalDateTime getBorrowTime();

    /**
     * 主键临时表是否超时
     */
    default boolean isTimeout() {
        // Example: a table borrowed at 10:00 with the default 60 minutes turns timed out only
        // after 11:00, since exactly 11:00 is not after the limit.
        return LocalDateTime.now().isAfter(getBorrowTime().plusMinutes(PKTempTableConfig.getTableUseTimeoutMinute()));
    }

    /**
     * 获取主键临时表创建的上下文内容
     */
    RequestContextInfo getContext();

    DBRoute getRoute();

    PKTempTableType getType();

    void clear();

    @Override
    void close();

    boolean isClosed();

    String getPKFieldName();
}
