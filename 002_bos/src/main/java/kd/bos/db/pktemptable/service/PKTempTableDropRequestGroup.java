/*
 * Drops a batch of temporary tables on one route under the captured request context, then removes
 * the metadata of every table known to be gone in a single call. Each name is dropped in turn. A
 * name counts as gone if its drop succeeds, or if the drop fails and validTable reports the table
 * absent; names that fail both are left untouched. The collected names are deleted from metadata
 * in a new transaction, so that removal commits or fails on its own. There is no retry queue here.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.metric.PKTempTableCostMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetric;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.PKTempTableMetaUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableDropRequestGroup {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableDropRequestGroup.class);
    private final PKTempTableMetric metric = PKTempTableMetrics.getDefault();
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final List<String> dropList;
    private final PKTempTableOperator operator;

    public PKTempTableDropRequestGroup(RequestContextInfo rc, DBRoute route, List<String> dropList, PKTempTableOperator operator) {
        this.rc = rc;
        this.route = route;
        this.dropList = dropList;
        this.operator = operator;
    }

    /**
     * 立即删除表
     */
    public void dropImmediate() {
        // Exceptions escaping drop0 are discarded, so callers never see a failure.
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            drop0();
        } catch (Exception ignore) {
        }
    }

    private void drop0() {
        List<String> deleteList = new ArrayList<>();
        for (String name : dropList) {
            // Each table gets its own timing metric, closed when this try ends whether the drop
            // succeeded or not.
            try (PKTempTableCostMetric ignored = metric.dropTable()) {
                operator.drop(route, name);
                deleteList.add(name);
            } catch (Exception ignore) {
                // A table that cannot be checked either is left for a later round.
                try {
                    // Example: if dropping "a" throws but validTable says it no longer exists, "a"
                    // still goes into deleteList; if validTable says it exists, its metadata
                    // stays.
                    boolean exist = operator.validTable(route, name);
                    if (!exist) {
                        deleteList.add(name);
                    }
                } catch (Exception e) {
                    log.warn("Check pkTempTable {} fail,msg:{} .", name, e.getMessage(), e);
                }
            }
        }
        // Skips opening a transaction when nothing was dropped, as with an empty dropList.
        if (deleteList.isEmpty()) {
            return;
        }
        deleteMeta(deleteList);
    }

    private void deleteMeta(List<String> names) {
        // requiresNew gives the metadata delete its own transaction; a failure is logged and not
        // rethrown.
        try (TXHandle txHandle = TX.requiresNew("delete_tmp_meta")) {
            PKTempTableMetaUtils.delete(route, names);
        } catch (Exception ex) {
            log.warn("Delete pkTempTable meta fail,msg:{} .", ex.getMessage(), ex);
        }
    }

    private void deleteMeta(String name) {
        try (TXHandle txHandle = TX.requiresNew("delete_tmp_meta")) {
            PKTempTableMetaUtils.delete(route, name);
        } catch (Exception ex) {
            log.warn("Delete pkTempTable meta fail,msg:{} .", ex.getMessage(), ex);
        }
    }


}
