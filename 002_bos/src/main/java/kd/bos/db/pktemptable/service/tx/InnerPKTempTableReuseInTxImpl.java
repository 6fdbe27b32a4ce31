/*
 * Wraps a primary-key temp table so it can be reused across versions within one transaction. Each
 * insert is tagged with the current version and counted per version, and close(version) marks that
 * version's rows as no longer in use. reuseInTx lets the GC strategy pick closed versions whose
 * rows are deleted through the operator, then bumps the version so later inserts get a new tag.
 * Naming, context, validity and closing of the table itself go to the wrapped table; dropping and
 * immediate reuse are refused.
 */
package kd.bos.db.pktemptable.service.tx;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.pktemptable.table.PKTempTableOperator;
import kd.bos.db.pktemptable.utils.DiscardUtil;

public class InnerPKTempTableReuseInTxImpl implements InnerPKTempTableReuseInTx {

    private final ReuseInTxGCStrategy gcStrategy = ReuseInTxGCStrategy.getInstance();

    /** 委托类 */
    private final InnerPKTempTable delegate;

    // ===============
    // 删除临时表数据的类
    // ===============
    private final PKTempTableOperator operator;

    // =================
    // 各版本的数据量，以及已关闭的版本
    // =================
    private final Map<Integer, Integer> versionMapDataCount = new HashMap<>();
    /**
     * Holds the versions passed to close. Their rows stay in versionMapDataCount until deleted,
     * and a version leaves this set only when a GC delete removes its rows.
     */
    private final Set<Integer> closedVersionSet = new HashSet<>();

    // =================
    // 逻辑值
    // =================
    /** 临时表事务版本号 */
    private int version = 0;
    /** 当前临时表中数据总量 */
    private long count = 0L;
    /** 当前正在使用的数据量，版本close()后更新该值 */
    private long inUseCount = 0L;


    /**
     * @param delegate 原TempTable对象
     * @param operator 删除临时表数据的类
     */
    public InnerPKTempTableReuseInTxImpl(InnerPKTempTable delegate, PKTempTableOperator operator) {
        this.delegate = delegate;
        this.operator = operator;
    }


    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public RequestContextInfo getContext() {
        return delegate.getContext();
    }

    @Override
    public DBRoute getRoute() {
        return delegate.getRoute();
    }

    @Override
    public PKTempTableType getType() {
        return delegate.getType();
    }


    @Override
    public void clear(int version) {
        // Deletes the version's rows at once; passing false means the deleted rows are also taken
        // off inUseCount.
        deleteByVersionSet(Sets.newHashSet(version), false);
    }

    @Override
    public void close() {
        delegate.close();
    }


    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean valid() {
        return delegate.valid();
    }

    @Override
    public void onUsing() {
        delegate.onUsing();
    }

    @Override
    public void asyncDrop() {
        throw new UnsupportedOperationException("ReuseInTxPKTempTable:" + delegate.getName() + " not supported drop.");
    }

    @Override
    public void reuseImmediate() {
        throw new UnsupportedOperationException("ReuseInTxPKTempTable:" + delegate.getName() + " not supported reuse.");
    }


    @Override
    public void insert(Collection<?> pks, int version) {
        int pksSize = pks.size();
        // Example: inserting 30 keys under version 2 when the map holds 10 for it raises count and
        // inUseCount by 30 and the map entry to 40.
        count += pksSize;
        inUseCount += pksSize;
        Integer versionCount = versionMapDataCount.get(version);
        if (versionCount == null) {
            versionCount = 0;
        }
        versionMapDataCount.put(version, versionCount + pksSize);
        this.delegate.insert(pks, version);
    }

    @Override
    public long count() {
        return count;
    }

    @Override
    public long inUseDataCount() {
        return inUseCount;
    }

    /**
     * 返回已被关闭的version
     * @return 已关闭的version及其数据量
     */
    @Override
    public Map<Integer, Integer> getClosedDataVersionMap() {
        Map<Integer, Integer> closedVersionMapDataCount = new HashMap<>(closedVersionSet.size());
        for (Integer ver : closedVersionSet) {
            // A closed version with no recorded inserts maps to null here.
            closedVersionMapDataCount.put(ver, versionMapDataCount.get(ver));
        }
        return closedVersionMapDataCount;
    }

    @Override
    public void close(int version) {
        // Only the first close of a version lowers inUseCount, and closing it again changes
        // nothing. Example: closing version 1, which holds 30 rows, drops inUseCount by 30 once.
        boolean added = closedVersionSet.add(version);
        if (added) {
            Integer versionCount = versionMapDataCount.get(version);
            if (versionCount != null && versionCount > 0) {
                inUseCount -= versionCount;
            }
        }
    }

    /**
     * 删除该TempTable中指定version集合内的数据
     * @param versionSet 待删除的版本号
     * @param versionHasClosed 指定版本号集合内的事务中数据是否曾被close过
     *                         - true：以关闭的事务，inUseCount中并没有记录该删除集合内的数据
     *                         - false：表示立即删除，需要修改inUseCount
     */
    private void deleteByVersionSet(Set<Integer> versionSet, boolean versionHasClosed) {
        int size = this.operator.delete(this.delegate.getRoute(), this, versionSet);
        // When the operator reports no deleted rows, none of the counters or sets change.
        if (size > 0) {
            count -= size;
            for (Integer v : versionSet) {
                versionMapDataCount.remove(v);
            }
            if (versionHasClosed) {
                closedVersionSet.removeAll(versionSet);
            }
            if (!versionHasClosed) {
                inUseCount -= size;
            }
        }
    }

    /**
     * 清理已关闭版本的数据，删除失败时忽略异常
     */
    private void gc() {
        //指定被清理的数据version，确保正在使用的数据不会被清理
        Set<Integer> canDeleteDataVersion = gcStrategy.getClearVersionSet(this);
        if (!canDeleteDataVersion.isEmpty()) {
            // A failed delete is swallowed, so reuseInTx still moves on to a new version. The
            // closed versions stay listed and are tried again on a later gc.
            try {
                deleteByVersionSet(canDeleteDataVersion, true);
            } catch (Exception ignored) {
                DiscardUtil.discard();
            }
        }
    }

    @Override
    public void reuseInTx() {
        gc();
        this.onUsing();
        //更新版本号，使得下次插入数据时，会使用新的版本号
        incVersion();
    }

    @Override
    public boolean isReuseInTx() {
        return true;
    }

    private void incVersion() {
        this.version++;
    }

    @Override
    public String toString() {
        return "ReuseInTx" + delegate.toString();
    }

    @Override
    public void setReuse(boolean reuse) {
       this.delegate.setReuse(reuse);
    }
}
