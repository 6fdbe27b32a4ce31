/*
 * Tells the commons-pool2 pool how to create, drop and check temp tables for one type and route.
 * Each operation runs with the owning request context installed on the thread and closed by
 * try-with-resources. Creation generates a name, registers it, then creates the table. Destruction
 * drops the table, then unregisters it.
 */
package kd.bos.db.temptable.pk.pool;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public final class PKTempTablePooledObjectFactory implements PooledObjectFactory<PKTempTablePooledObject> {

	private final RequestContextInfo rc;
	private final DBRoute route;
	private final PKTempTableType type;

	public PKTempTablePooledObjectFactory(RequestContextInfo rc, DBRoute route, PKTempTableType type) {
		this.rc = rc;
		this.route = route;
		this.type = type;
	}

	@Override
	public PooledObject<PKTempTablePooledObject> makeObject() throws Exception {
		try (AutoCloseable ac = rc.setupThreadRequestContext()) {
			String pkTempTable = PKTempTableUtil.genPKTableName(type);
			PKTempTablePooledObject obj = new PKTempTablePooledObject(rc, route, pkTempTable);
			// the table is registered before it is created
			PKTempTableRegistry.get().regist(obj);
			// If creation throws, nothing here unregisters the name, so the registry entry stays.
			PKTempTableUtil.createPKTable(route, type, pkTempTable);
			return new DefaultPooledObject<>(obj);
		}
	}

	@Override
	public void destroyObject(PooledObject<PKTempTablePooledObject> p) throws Exception {
		destroyObject(p.getObject());
	}

	void destroyObject(PKTempTablePooledObject pooledObject) throws Exception {
		String pkTempTable = pooledObject.getTable();
		try (AutoCloseable ac = pooledObject.getRequestContextInfo().setupThreadRequestContext()) {
			// Uses the factory's route together with the object's own context. If the drop throws,
			// unRegist is skipped and the exception propagates to the pool.
			PKTempTableUtil.dropPKTable(pkTempTable, route);
			PKTempTableRegistry.get().unRegist(pooledObject);
		}
	}

	@Override
	public boolean validateObject(PooledObject<PKTempTablePooledObject> p) {
		// With the setting off, every object passes, even though the pool config always asks for
		// validation on borrow.
		if (!PKTempTableConfig.isTestOnBorrow()) {
			return true;
		}
		try (AutoCloseable ac = p.getObject().getRequestContextInfo().setupThreadRequestContext();
			 TXHandle handle = TX.notSupported("valid_temp_table_exist")) {
			DB.execute(route, "/*dialect*/SELECT 1 FROM " + p.getObject().getTable());
			return true;
		} catch (Exception ignored) {
			// Any failure, including a missing table, marks the object invalid so that the pool
			// destroys it instead of lending it.
			return false;
		}
	}

	@Override
	public void activateObject(PooledObject<PKTempTablePooledObject> p) throws Exception {}

	@Override
	public void passivateObject(PooledObject<PKTempTablePooledObject> p) throws Exception {}

}
