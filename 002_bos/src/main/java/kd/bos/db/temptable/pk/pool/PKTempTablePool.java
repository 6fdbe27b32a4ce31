/*
 * Contract for a pool that lends temp table names out and takes them back.
 */
package kd.bos.db.temptable.pk.pool;

public interface PKTempTablePool {

	String borrowTable();

	void returnTable(String pkTempTable);

	void destoryTable(String pkTempTable);

	int getActiveNum();

	int getTotalNum();

}
