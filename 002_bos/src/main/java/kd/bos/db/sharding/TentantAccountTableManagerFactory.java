/*
 * Gives each tenant#account key its own TableManager, built on first request by
 * DefaultTableManagerFactory and given a DistributeTableVersionUpdator bound to that key.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;
import kd.bos.xdb.tablemanager.tableversion.DistributeTableVersionUpdator;

public class TentantAccountTableManagerFactory implements TentantAccountAble, TableManagerFactory {
	private Map<String/*tentant#account*/, TableManager> thMap;

	public TentantAccountTableManagerFactory() {
		thMap = new ConcurrentHashMap<>();
	}

	@Override
	public TableManager getTableManager() {
		// The key is passed to the version updator, so table versions are kept apart for each
		// tenant and account.
		return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
			TableManager tm = new DefaultTableManagerFactory().getTableManager();
			tm.setTableVersionUpdator(new DistributeTableVersionUpdator(key));
			return tm;
		});
	}
}
