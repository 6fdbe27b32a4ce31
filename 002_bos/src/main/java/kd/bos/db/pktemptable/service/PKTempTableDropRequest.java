/*
 * Drops one temporary table by name on a given route and removes its metadata, falling back to a
 * delayed retry when the drop fails but the table still exists. dropImmediate installs the
 * captured request context, and drop0 times the drop through the metric. On failure drop0 checks
 * whether the table exists, deleting only the metadata if it is gone and passing the request to
 * dropDelay if it remains. dropDelay counts failures and, while retry is set, offers this same
 * object to the delay service, which can use canDropRetry to wait out the configured timeout since
 * lastFailTime.
 */
package kd.bos.db.pktemptable.service;

import java.time.LocalDateTime;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableDropRequest {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableDropRequest.class);

    /**
     * Shared singleton that receives this request again after a failed drop.
     */
    private final PKTempTableDropDelayService dropDelayService = PKTempTableDropDelayService.getInstance();
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final String name;
    private final PKTempTableOperator operator;
    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();

    private final boolean retry;
    private int failTimes = 0;
    /**
     * Initialised at construction, so canDropRetry has a reference point even before any failure.
     */
    private LocalDateTime lastFailTime = LocalDateTime.now();

    PKTempTableDropRequest(RequestContextInfo rc, DBRoute route, String name, PKTempTableOperator operator, boolean retry) {
        this.rc = rc;
        this.route = route;
        this.name = name;
        this.operator = operator;
        this.retry = retry;
    }

    /**
     * 立即删除表
     */
    public void dropImmediate() {
        // The context is active only for the drop, and any exception, including one thrown by
        // validTable inside drop0, is swallowed so a caller never sees a drop failure.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            drop0();
        } catch (Exception ignore) {
        }
    }

    /**
     * 表是否符合再次重试删除的条件
     *
     * @return 是否可以重试删除
     */
    public boolean canDropRetry() {
        // Example: with a 5-minute timeout and the last failure at 10:00, this returns true only
        // after 10:05.
        return LocalDateTime.now()
                .isAfter(lastFailTime.plusMinutes(PKTempTableConfig.getDropRetryTimeoutMinute()));
    }

    private void drop0() {
        try (PKTempTableCostMetric ignored = metric.dropTable()) {
            operator.drop(route, name);
            deleteMeta();
        } catch (Exception ex) {
            // Checked because the drop may fail while the table is already gone, in which case
            // only the metadata needs removing.
            boolean exist = operator.validTable(route, name);
            if (!exist) {
                deleteMeta();
            } else {
                dropDelay(ex);
            }

        }
    }


    private void dropDelay(Exception failException) {
        failTimes++;
        lastFailTime = LocalDateTime.now();
        // The warning appears only from the 100th failure on, and only when runtime-exception
        // logging is enabled.
        if ((failTimes >= 100) && PKTempTableConfig.isLogRunTimeException()) {
            log.warn("Table:{} drop fail {} times,msg:{} .",
                    name, failTimes, failException.getMessage(), failException);
        }
        //如果开启延迟删除，放入延时队列中
        if (retry && (failTimes < 100)) {
            dropDelayService.offer(this);
        }
    }


    private void deleteMeta() {
        try {
            // Metadata failures are logged, not rethrown, so a table that was dropped is never
            // reported as failed because of its metadata.
            PKTempTableMetaUtils.delete(route, name);
        } catch (Exception ex) {
            log.warn("Delete pkTempTable meta fail,msg:{} .", ex.getMessage(), ex);
        }
    }
}
