/*
 * Callbacks for a transaction's begin, commit, rollback and end events.
 */
package kd.bos.db.tx;

public interface DtxHandler {
   void onTXBegin();

   void onTXCommit();

   void onTXRollbacked();

   void onEnded();
}
