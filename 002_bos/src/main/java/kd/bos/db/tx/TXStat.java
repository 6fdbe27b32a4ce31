/*
 * Collects per-context statistics on transactions and connections for tracing and auditing. enter
 * and exit must be called in matched pairs. They push and pop a root flag, open and close a trace
 * span for each root transaction, and track root count and nesting depth. requestConnection and
 * returnConnection record each connection in connectionHoldMap, where the value starts as a
 * timestamp and becomes a duration once the connection is returned. When a context with no parent
 * exits, the getters' totals are sent as audit records.
 */
package kd.bos.db.tx;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.audit.Audit;
import kd.bos.bundle.Resources;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class TXStat {
    private static final String TRACE_TX_NAME = "TX";
    private static final String TRACE_TX_TAG_LEVEL_NAME = "level";
    private static final String TRACE_TX_TAG_DETAIL_NAME = "detail";

    private static final String AUDIT_CONNECTION_COST_NAME = "connection_cost";
    private static final String AUDIT_CONNECTION_HOLDING_NAME = "connection_holding";
    private static final String AUDIT_TX_TIMES_NAME = "tx_times";

    /**
     * More entries than this trigger pruning of closed connections, and an exception if the map is
     * still too large afterwards.
     */
    private static final int MAX_HOLD_COUNT = 100;

    /**
     * rootTXCount counts root entries only, and maxRootTXDeep is the highest value that
     * _currentTXDeep has reached.
     */
    private int rootTXCount;
    private int maxRootTXDeep;

    // value 为获取连接时的时间戳, 归还连接后替换为持有时长
    private Map<DelegateConnection, Long> connectionHoldMap = new ConcurrentHashMap<>();
    private int requestedConnection;
    private int returnedConnection;

    /**
     * Counts only the root transactions currently open; non-root entries do not change it.
     */
    private int _currentTXDeep;
    /**
     * Gets one flag per enter, whereas rootTraceSpanStack gets one span only per root enter, so
     * the two stacks differ in size.
     */
    private LinkedList<Boolean> isRootTXStack = new LinkedList<Boolean>();
    private LinkedList<TraceSpan> rootTraceSpanStack = new LinkedList<TraceSpan>();

    void enter(long txId, boolean isRootTX) {
        isRootTXStack.add(isRootTX);
        if (isRootTX) {
            TraceSpan ts = Tracer.create(TRACE_TX_NAME, "enter-exit");
            if (TraceConfig.isTagEnable(TRACE_TX_NAME, TRACE_TX_TAG_LEVEL_NAME)) {
                // With no root span open, txId 42 gives the tag "TX-42"; when one is open, the
                // name of the innermost open span goes between "TX-" and the id.
                String prefix = "TX-" + (rootTraceSpanStack.isEmpty() ? "" : rootTraceSpanStack.getLast().getName() + "-");
                ts.addTag(TRACE_TX_TAG_LEVEL_NAME, prefix + txId);
            }
            rootTraceSpanStack.add(ts);

            rootTXCount++;

            _currentTXDeep++;
            if (maxRootTXDeep < _currentTXDeep) {
                maxRootTXDeep = _currentTXDeep;
            }
        }
    }

    void exit(TXContext tc) {
        // LinkedList.removeLast throws NoSuchElementException if exit is called more times than
        // enter.
        if (isRootTXStack.removeLast()) {
            _currentTXDeep--;

            TraceSpan ts = rootTraceSpanStack.removeLast();
            // tc.toString() is only built when tracing is active and both the type and the detail
            // tag are enabled.
            if (Tracer.isTracing() && TraceConfig.isTypeEnable(TRACE_TX_NAME)
                    && TraceConfig.isTagEnable(TRACE_TX_NAME, TRACE_TX_TAG_DETAIL_NAME)) {
                ts.addTag(TRACE_TX_TAG_DETAIL_NAME, tc.toString());
            }
            ts.close();
        }

        // Only the top-level context audits. connection_cost is gated by Audit.isEnable, while
        // tx_times is always sent.
        if (tc.parent() == null) {
            if (Audit.isEnable(AUDIT_CONNECTION_COST_NAME)) {
                Audit.auditDirect(AUDIT_CONNECTION_COST_NAME, getRequestedConnection(), // count
                        getConnectionHoldTimeMillis(), // total time cost
                        getMaxConnectionHoldTimeMillis(), // max time cost
                        new Object[0]);
            }
            Audit.auditDirect(AUDIT_TX_TIMES_NAME, getTXCount(), 0L, // total time cost
                    0L, // max time cost
                    new Object[0]);
        }
    }

    /**
     * The counter increments even if this call then throws. Starting from 100 unclosed entries,
     * this call adds the 101st, and the next request throws unless some entry has closed by then.
     */
    void requestConnection(DelegateConnection con) {
        requestedConnection++;
        if (connectionHoldMap.size() > MAX_HOLD_COUNT) {
            // Iterates over a snapshot of the keys so that entries can be removed during the loop.
            for (DelegateConnection dc : new HashSet<>(connectionHoldMap.keySet())) {
                if (dc.hasCallClosed()) connectionHoldMap.remove(dc);
            }
            if (connectionHoldMap.size() > MAX_HOLD_COUNT) {
                throw new IllegalStateException(Resources.get("bos-dbengine", "TXStat_0", "连接使用异常：当前线程已持有",
                        new Object[0]) + connectionHoldMap.size() + Resources.get("bos-dbengine", "TXStat_1",
                        "个未关闭的连接。", new Object[0]));
            }
        }
        // Requesting the same connection again overwrites its value and restarts its timing.
        connectionHoldMap.put(con, System.currentTimeMillis());
        Audit.auditDirect(AUDIT_CONNECTION_HOLDING_NAME, getHoldingUnclosedConnectionCount(), // count
                0L, // total time cost
                0L, // max time cost
                new Object[0]);
    }

    /**
     * A connection that is not in the map, for example one pruned earlier, only increments the
     * counter.
     */
    void returnConnection(DelegateConnection con) {
        returnedConnection++;
        Long ts = connectionHoldMap.get(con);
        if (ts != null) {
            connectionHoldMap.put(con, System.currentTimeMillis() - ts);
        }
    }

    public int getTXCount() {
        return rootTXCount;
    }

    public int getMaxTXDeep() {
        return maxRootTXDeep;
    }

    public int getRequestedConnection() {
        return requestedConnection;
    }

    public int getReturnedConnection() {
        return returnedConnection;
    }

    /**
     * Example: a connection requested at 1000 and returned at 1300 stores 300 and contributes 300
     * once closed. If it is still unclosed, it contributes the current time minus its stored
     * value.
     */
    public long getConnectionHoldTimeMillis() {
        long total = 0;
        for (DelegateConnection con : new HashSet<>(connectionHoldMap.keySet())) {
            Long t = connectionHoldMap.get(con);
            if (t != null) {
                if (!con.hasCallClosed()) t = System.currentTimeMillis() - t;
                total += t;
            }
        }
        return total;
    }

    /**
     * Applies the same per-entry rule as getConnectionHoldTimeMillis, but keeps the largest value
     * instead of the sum.
     */
    public long getMaxConnectionHoldTimeMillis() {
        long max = 0;
        for (DelegateConnection con : new HashSet<>(connectionHoldMap.keySet())) {
            Long t = connectionHoldMap.get(con);
            if (t != null) {
                if (!con.hasCallClosed()) t = System.currentTimeMillis() - t;
                if (max < t) max = t;
            }
        }
        return max;
    }

    /**
     * Closed connections stay in the map until pruning, so this count can be smaller than the
     * map's size.
     */
    public int getHoldingUnclosedConnectionCount() {
        int count = 0;
        for (DelegateConnection con : new HashSet<>(connectionHoldMap.keySet())) {
            if (!con.hasCallClosed()) count++;
        }
        return count;
    }
}
