/*
 * Transaction commit and rollback hooks; every method is a default no-op, so implementers override
 * only the ones they need.
 */
package kd.bos.db.tx;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface CommitListener {
    default void preCommit() {
    }

    default void onCommitted() {
    }

    default void preRollback() {
    }

    default void onRollbacked() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
