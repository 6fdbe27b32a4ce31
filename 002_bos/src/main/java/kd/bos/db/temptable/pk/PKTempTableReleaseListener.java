package kd.bos.db.temptable.pk;

/**
 * Release Listener Of PKTempTable
 */
@FunctionalInterface
public interface PKTempTableReleaseListener {
	
	/**
	 * Registered through PKTempTable.addReleaseListener; takes and returns nothing.
	 */
	void onReleased();
}
