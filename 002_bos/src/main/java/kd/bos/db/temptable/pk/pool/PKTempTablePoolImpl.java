/*
 * Wraps a commons-pool2 GenericObjectPool of temp table objects so that callers deal only in table
 * names. Borrowing records each lent object in objMap under its table name. Returning or
 * destroying looks the name up there and removes it, so a name that was never borrowed or was
 * already returned is ignored. Statistics count each successful borrow.
 */
package kd.bos.db.temptable.pk.pool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.stats.PKTempTableStats;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.exception.ExceptionUtil;

import org.apache.commons.pool2.impl.GenericObjectPool;

final class PKTempTablePoolImpl implements PKTempTablePool {

	private static final Log log = LogFactory.getLog("DB");

	private final GenericObjectPool<PKTempTablePooledObject> tempTablePool;
	private final Map<String, PKTempTablePooledObject> objMap = new ConcurrentHashMap<>();
	private final PKTempTablePooledObjectFactory objectFactory;

	PKTempTablePoolImpl(RequestContextInfo rc, DBRoute route, PKTempTableType type) {
		this.objectFactory = new PKTempTablePooledObjectFactory(rc, route, type);
		this.tempTablePool = new GenericObjectPool<>(objectFactory, PKTempTablePoolConfig.toGenericObjectPoolConfig());
		try {
			// preparePool fills the pool up to minIdle tables at construction, so table-creation
			// failures surface here as a runtime exception.
			this.tempTablePool.preparePool();
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	@Override
	public String borrowTable() {
		try {
			PKTempTablePooledObject borrowObject = tempTablePool.borrowObject();
			String table = borrowObject.getTable();
			objMap.put(table, borrowObject);
			PKTempTableStats.incBorrowed();
			return table;
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException("Borrow pkTempTable failed.", e);
		}
	}

	@Override
	public void returnTable(String table) {
		PKTempTablePooledObject tempTableObject = objMap.remove(table);
		if (tempTableObject != null) {
			tempTablePool.returnObject(tempTableObject);
		}
	}

	@Override
	public void destoryTable(String table) {
		PKTempTablePooledObject tempTableObject = objMap.remove(table);
		if (tempTableObject != null) {
			try {
				// Invalidation makes the pool destroy the object through the factory, which drops
				// the table. Failures are logged rather than thrown, and the entry has already
				// been removed from objMap.
				tempTablePool.invalidateObject(tempTableObject);
			} catch (Exception e) {
				log.error("destoryTable pktemptable " + table + " error: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public int getActiveNum() {
		return tempTablePool.getNumActive();
	}
	
	@Override
	public int getTotalNum() {
		// Counts both lent and idle tables, so 3 active and 4 idle gives 7.
		return tempTablePool.getNumActive() + tempTablePool.getNumIdle();
	}

}
