/*
 * Loads ID values into a YasDB primary-key temp table and drops such tables, building on
 * CommonPKTempTableOperator. insert forces routing to the master, opens a connection outside any
 * transaction, builds one INSERT with append/parallel hints and sends the IDs in batches of 5000.
 * Both drop variants also force the master and run inside a new transaction under the configured
 * drop timeout. Any exception in these three methods is logged as a warning and rethrown as
 * PKTempTableException with the cause attached.
 */
package kd.bos.db.pktemptable.table;

import com.google.common.collect.Iterables;

import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.exception.PKTempTableException;
import kd.bos.db.pktemptable.service.InnerPKTempTable;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.QueryTimeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YasDB临时表操作实现者
 */
public class YasDBPKTempTableOperator extends CommonPKTempTableOperator {
	private static final Logger log = LoggerFactory.getLogger(YasDBPKTempTableOperator.class);


	/**
	 * 往临时表插入值.
	 *
	 * @param route       数据库路由.
	 * @param table       要插入的临时表.
	 * @param fidSet      FID集合.
	 * @param version     版本号.
	 */
	@Override
	public void insert(DBRoute route, InnerPKTempTable table, Collection<?> fidSet, int version) {
		// The table name is captured before the try block so the catch can report it;
		// logInsertStack receives the full ID count.
		final String tableName = table.getName();
		logInsertStack(fidSet.size());

		// 先强制路由到master
		TX.__setRouteForceMaster(route.getRouteKey());

		//使用没有事务的上下文去插入, 不走事务中间件.
		try (TXHandle h = TX.notSupported("temp_insert"); DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false)) {
			boolean tableWithPk = PKTempTableConfig.isTableCreateWithPk();
			String hint = "/*ids_" + fidSet.size() + "*/";
			// Parallel degree is 4 from 100000 IDs upward and 2 below, e.g. 99999 IDs give
			// parallel(2).
			int parallelCount = fidSet.size() >= 100000 ? 4 : 2;
			String sql = wrapDialectNoShardingSQL(hint + "INSERT INTO /*+ append parallel(" + parallelCount + ")*/ " + tableName + "(FID,FVERSION) VALUES(?,?)");
			// The flag is read once, so the chosen statement and the parameter indexes in the loop
			// below always agree; the table must have an FPKID column whenever the flag is true.
			if (tableWithPk) {
				sql = wrapDialectNoShardingSQL(hint + "INSERT INTO /*+ append parallel(" + parallelCount + ")*/ " + tableName + "(FID,FPKID,FVERSION) VALUES(?,?,?)");
			}
			logInsertPKSelfExecuteSQL(sql, con, route);
			// Iterables.partition yields consecutive lists of at most 5000, e.g. 12000 IDs become
			// 5000, 5000 and 2000, each sent as one batch on its own PreparedStatement; an empty
			// collection yields no lists and executes nothing.
			int split = 5000;
			Iterable<? extends List<?>> lists = Iterables.partition(fidSet, split);
			for (List<?> list : lists) {
				try (PreparedStatement ps = con.prepareStatement(sql)) {
					for (Object id : list) {
						ps.setObject(1, id);
						if (tableWithPk) {
							// Each row gets a newly generated long for FPKID, independent of the
							// ID value.
							ps.setLong(2, ID.genLongId());
						}
						// The version is always the last parameter: index 3 with FPKID, otherwise
						// 2.
						ps.setInt(tableWithPk ? 3 : 2, version);
						ps.addBatch();
					}
					ps.executeBatch();
				}
			}
		} catch (Exception e) {
			// Only the message is logged here; the full exception travels as the cause of the
			// rethrown PKTempTableException.
			log.warn("Insert data in {} fail.msg={}", tableName, e.getMessage());
			throw new PKTempTableException("Insert data in temptable fail.", e);
		}
	}

	/**
	 * Runs TRUNCATE and then DROP ... PURGE in that order through DB.execute; if the truncate
	 * fails, the drop is not attempted and the exception is wrapped.
	 */
	@Override
	public void drop(DBRoute route, InnerPKTempTable table) {
		// 先强制路由到master
		TX.__setRouteForceMaster(route.getRouteKey());

		try (TXHandle h = TX.requiresNew("drop__pk_temp_table"); QueryTimeout ignored = DB.timeout(PKTempTableConfig.getDropTimeoutSecond())) {
			String truncateSQL = wrapDialectNoShardingSQL("TRUNCATE TABLE " + table.getName());
			String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + table.getName() + " PURGE");
			DB.execute(route, truncateSQL);
			DB.execute(route, dropSQL);
		} catch (Exception ex) {
			log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
			throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
		}
	}

	/**
	 * Unlike the table-based overload, this one takes a raw name and issues only DROP ... PURGE,
	 * with no truncate first.
	 */
	@Override
	public void drop(DBRoute route, String tableName) {
		TX.__setRouteForceMaster(route.getRouteKey());

		try (TXHandle h = TX.requiresNew("drop__pk_temp_table"); QueryTimeout ignored = DB.timeout(PKTempTableConfig.getDropTimeoutSecond())) {
			String dropSQL = wrapDialectNoShardingSQL("DROP TABLE " + tableName + " PURGE");
			DB.execute(route, dropSQL);
		} catch (Exception ex) {
			log.warn("Drop PKTempTable fail,msg: {}", ex.getMessage());
			throw new PKTempTableException("Drop TempTable fail." + ex.getMessage(), ex);
		}
	}
}
