/*
 * Runs the registered InitTasks once per account and remembers the outcome, so later calls for
 * that account either return at once or rethrow the stored error without retrying. A lock per
 * account makes concurrent first calls run the tasks only once: the winning thread runs them and
 * stores a State, and the others wait on the lock and then read that State. While the tasks run,
 * ThreadCache holds a dbSystemInit flag for the current thread.
 */
package kd.bos.db.dbsystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DBSystem {

	private static final Log logger = LogFactory.getLog(DBSystem.class);

	/**
	 * A null error means initialisation succeeded.
	 */
	static class State {
		KDException error;

		State(KDException error) {
			this.error = error;
		}
	}

	private static ConcurrentHashMap<String, State> map = new ConcurrentHashMap<>();
	//一个accountId对应一个Lock，防止锁冲突
	private static ConcurrentHashMap<String, Lock> lockMap = new ConcurrentHashMap<>();

	public static void ensureInited(String accountId) {
		// Lock-free fast path: any stored State, whether success or failure, skips initialisation.
		State state = map.get(accountId);
		if (state == null) {
			try {
				boolean success = doInit(accountId);
				if(!success)
				{
					//多线程并发时次线程要从管理员线程返回结果取
					state = map.get(accountId);
				}
				else
				{
					// doInit stored this success under the lock, before any waiting thread could look.
					state = new State(null);
				}
			} catch (Throwable t) {
				// If doInit already stored an error, putIfAbsent keeps it; wrapException returns
				// that same KDException, so the thrown error matches the stored one.
				state = new State(wrapException(t));
				map.putIfAbsent(accountId, state);
			}
		}
		if (state.error != null) {
			logger.error(String.format("DBSystem init failed, accountId=%s, errorInfo=%s", accountId, state.error.getMessage()), state.error); 
			throw state.error;
		}
	}

	private static Lock getLock(String accountId)
	{
		return lockMap.computeIfAbsent(accountId,key->new ReentrantLock());
	}
	private static boolean doInit(String accountId) {
		Lock lock=getLock(accountId);
		try {
			lock.lock();
			ThreadCache.put("dbSystemInit", true);
			// Checked again under the lock, since another thread may have finished initialising
			// while this one waited.
			if(map.get(accountId)!=null)
			{
				return false;
			}
			for (InitTask task : InitTaskManager.getTasks()) {
				task.init(accountId);
			}
			// The state is stored before the lock is released, so a thread waiting for it finds it.
			map.putIfAbsent(accountId, new State(null));
			return true;
		} catch (Exception e) {
			KDException error = wrapException(e);
			map.putIfAbsent(accountId, new State(error));
			throw error;
		} finally {
			//锁不删除防止贸然删除另一线程调用了computeIfAbsent再添加新锁的情况，缓存变量反正不大
			lock.unlock();
			ThreadCache.remove("dbSystemInit");
		}
	}
	
	private static KDException wrapException(Throwable t) {
		if (t instanceof KDException) {
			return (KDException)t;
		} else {
			return new KDException(BosErrorCode.systemError, "DBSystem init task error", t);
		}
	}
}
