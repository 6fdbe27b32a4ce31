/*
 * Stand-in for the sharding engine: how it learns of the platform's transactions.
 */
package kd.bos.xdb.transaction;

import java.util.function.LongSupplier;

/**
 * The platform initialises it once with the id of the current transaction and fires begin and end of each root
 * transaction. Nothing in the stand-in engine keeps state per transaction, and nothing registers for these events,
 * so firing does nothing.
 */
public final class XDBTransactionHook {
    private static volatile LongSupplier currentTransactionId;

    private XDBTransactionHook() {
    }

    /**
     * @param currentTransactionId the id of the current thread's root transaction, -1 when there is none
     */
    public static synchronized void init(LongSupplier currentTransactionId) {
        XDBTransactionHook.currentTransactionId = currentTransactionId;
    }

    public static boolean isInited() {
        return currentTransactionId != null;
    }

    public static void fireOnBegin() {
    }

    public static void fireOnBeforeEnd(boolean rollback) {
    }

    public static void fireOnAfterEnd(boolean rollbacked) {
    }
}
