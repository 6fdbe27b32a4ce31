/*
 * Contract for one step of per-account initialisation run by DBSystem.
 */
package kd.bos.db.dbsystem;

public interface InitTask {
	void init(String accountId);
}
