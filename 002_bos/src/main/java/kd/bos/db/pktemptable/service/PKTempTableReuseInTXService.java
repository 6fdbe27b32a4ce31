/*
 * Lets borrows made within one root transaction on a thread share temporary tables. Per thread,
 * state is kept in two thread-local maps keyed by the root transaction context: a TableCache of
 * tables per type, and a TXReleaseListener that closes those tables when the transaction ends.
 * borrow asks the cache first; when the cache returns nothing, a new table is taken from the core
 * service, wrapped for reuse, and registered with both the listener and the cache. When the
 * transaction ends, the listener removes its entries from both maps, closes its tables, and
 * through close clears the thread-locals once no cache entries remain.
 */
package kd.bos.db.pktemptable.service;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.service.tx.InnerPKTempTableReuseInTx;
import kd.bos.db.pktemptable.service.tx.InnerPKTempTableReuseInTxImpl;
import kd.bos.db.pktemptable.service.tx.ReuseInTxSortStrategy;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXContext;

/**
 * 在同一个全局事务中，复用并发出申请的临时表，
 * 同一个全局事务中，暂时最多复用 {@link PKTempTableConfig#getTxTempTableMaxSize()} 个临时表
 */
public class PKTempTableReuseInTXService implements AutoCloseable {

    /**
     * 这里需要对线程本地变量进行初始化
     * 必须与事务相关，threadLocal 可能引起内存泄露，必须有相关的代码使其自动释放
     */
    private static final ThreadLocal<Map<TXContext, TXReleaseListener>> THREAD_RELEASE_LISTENER =
            new ThreadLocal<>();
    /**
     * Maps each root transaction context on this thread to the tables borrowed under it.
     */
    private static final ThreadLocal<Map<TXContext, TableCache>> THREAD_TABLE_CACHE =
            new ThreadLocal<>();

    private final PKTempTableCoreService coreService;

    PKTempTableReuseInTXService(PKTempTableCoreService coreService) {
        this.coreService = coreService;
    }

    public InnerPKTempTable borrow(PKTempTableType type) {
        TableCache tableCache = getCurrentTXTableCache();
        InnerPKTempTable table = tableCache.get(type);
        if (table == null) {
            return getTableImmediate(type);
        }
        return table;
    }

    private InnerPKTempTable getTableImmediate(PKTempTableType type) {
        InnerPKTempTable inner = coreService.getTableImmediate(type);
        // Each new table is wrapped so it can be handed out again within this transaction.
        InnerPKTempTableReuseInTx table = new InnerPKTempTableReuseInTxImpl(inner, coreService.getOperator());
        register(table);
        return table;
    }

    private TableCache getCurrentTXTableCache() {
        Map<TXContext, TableCache> map = THREAD_TABLE_CACHE.get();
        if (map == null) {
            map = new HashMap<>(8);
            THREAD_TABLE_CACHE.set(map);
        }
        // Keyed by the context that __peekTMRoot returns, so all calls that see the same root
        // share one cache entry.
        TXContext rootContext = TX.__getTXContext().__peekTMRoot();
        TableCache tableCache = map.get(rootContext);
        if (tableCache == null) {
            tableCache = new TableCache();
            map.put(rootContext, tableCache);
        }
        return tableCache;
    }


    private TXReleaseListener getCurrentTXReleaseListener() {
        Map<TXContext, TXReleaseListener> map = THREAD_RELEASE_LISTENER.get();
        if (map == null) {
            map = new HashMap<>(8);
            THREAD_RELEASE_LISTENER.set(map);
        }
        TXContext rootContext = TX.__getTXContext().__peekTMRoot();
        TXReleaseListener listener = map.get(rootContext);
        if (listener == null) {
            // Constructing the listener also registers it with TX, so registration happens once
            // per root context and thread.
            listener = new TXReleaseListener(this, rootContext);
            map.put(rootContext, listener);
        }
        return listener;
    }


    /**
     * 注册清理线程绑定资源的事件
     */
    private void register(InnerPKTempTableReuseInTx table) {
        TXReleaseListener listener = getCurrentTXReleaseListener();
        listener.register(table);
        // The table goes into the listener before the cache, so any table the cache can hand out
        // will also be closed when the transaction ends.
        getCurrentTXTableCache().put(table);
    }

    @Override
    public void close() {
        // Both thread-locals are cleared only when no transaction on this thread still has a cache
        // entry.
        if (THREAD_TABLE_CACHE.get().isEmpty()) {
            THREAD_RELEASE_LISTENER.remove();
            THREAD_TABLE_CACHE.remove();
        }
    }

    private static class TableCache {

        private final ReuseInTxSortStrategy sortStrategy = ReuseInTxSortStrategy.getInstance();
        /**
         * EnumMap keyed by table type, where each set holds the tables borrowed under that type in
         * this transaction.
         */
        private final Map<PKTempTableType, Set<InnerPKTempTableReuseInTx>> shareSets = new EnumMap<>(PKTempTableType.class);

        private void put(InnerPKTempTableReuseInTx table) {
            Set<InnerPKTempTableReuseInTx> shareSet = shareSets.computeIfAbsent(table.getType(), k -> new HashSet<>());
            shareSet.add(table);
        }

        private InnerPKTempTableReuseInTx get(PKTempTableType type) {
            //当前的已有的复用集合
            Set<InnerPKTempTableReuseInTx> shareSet = shareSets.get(type);
            // Reuse begins only once the set holds at least the configured maximum. Example: with
            // a maximum of 3 and 2 tables in the set, null is returned and borrow takes a third
            // new table; a later borrow then reuses one.
            if (shareSet == null || shareSet.isEmpty() || shareSet.size() < PKTempTableConfig.getTxTempTableMaxSize()) {
                return null;
            }
            List<InnerPKTempTableReuseInTx> list = new ArrayList<>(shareSet);
            //筛选出来最符合的表
            list = sortStrategy.sort(list);
            // Candidates are tried in the strategy's order. Invalid ones are removed from the set
            // so they are not tried again, and null results if none is valid.
            for (InnerPKTempTableReuseInTx table : list) {
                if (table.valid()) {
                    // Marks the chosen table as reused before returning it.
                    table.reuseInTx();
                    return table;
                }
                shareSet.remove(table);
            }
            return null;
        }


    }

    private static class TXReleaseListener implements CommitListener {
        private final Set<InnerPKTempTableReuseInTx> tables = new HashSet<>();
        private final PKTempTableReuseInTXService txManagerService;
        private final TXContext rootContext;

        public TXReleaseListener(PKTempTableReuseInTXService txManagerService, TXContext rootContext) {
            this.txManagerService = txManagerService;
            this.rootContext = rootContext;
            //注册事务监听
            TX.addCommitListener(this);
        }

        @Override
        public void onEnded(boolean rollbacked) {
            // This root context's entries are removed first, so later borrows on the thread cannot
            // pick up tables that are being closed.
            afterCommit(rootContext);
            for (InnerPKTempTableReuseInTx table : tables) {
                table.close();
            }
            tables.clear();
            // After this cleanup, close clears the thread-locals if no other transaction on the
            // thread still has entries.
            txManagerService.close();
        }

        /**
         * 事务结束后，清理当前线程本地缓存中该事务的数据，避免内存泄露
         */
        private void afterCommit(TXContext rootContext) {
            // Both maps exist here, because register created them before this listener was made.
            THREAD_TABLE_CACHE.get().remove(rootContext);
            THREAD_RELEASE_LISTENER.get().remove(rootContext);
        }

        public void register(InnerPKTempTableReuseInTx table) {
            tables.add(table);
        }
    }
}
