/*
 * Maintains the registry table t_pktemp_instance on the basedata route, which holds one row per
 * instance: its id, a base-36 table-name suffix, a creation time and a last heartbeat time.
 * addCurrentInstance creates or upgrades the table under distributed locks and allocates a free
 * suffix. The other methods list instances and heartbeats, find an instance's TEMP_ tables across
 * the account's databases, and delete rows. The methods that go through call, or inline the same
 * code, switch the thread to the account's tenant context and open a new transaction, so their
 * writes commit apart from the caller's. They catch every exception and log it instead of
 * throwing.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.extension.DBExtensionsRegister;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.db.pktemptable.utils.DiscardUtil;
import kd.bos.xdb.hint.NoShardingHint;

final class DBInstanceTable
{
    private static final Log log = LogFactory.getLog("DB");

    /**
     * This instance's id, used as the row key for registration, heartbeats and suffix lookup.
     */
    private static final String INSTANCE_ID = Instance.getInstanceId();

    private static final DBRoute DB_ROUTE = DBRoute.basedata;

    private static final String TABLE_NAME = "t_pktemp_instance";

    private static String wrapNoShardingSQL(String sql)
    {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    @FunctionalInterface
    private interface Call<T>
    {
        T call();
    }

    /**
     * 租户信息切换，且启动独立事务
     */
    private static <T> T call(Account account, Call<T> call)
        throws Exception
    {
        // The tenant context is set up before the transaction opens, and try-with-resources closes
        // them in reverse order, so the transaction ends while the context is still in place. Any
        // exception from call reaches the caller.
        RequestContextInfo requestContext = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (
            AutoCloseable ac = requestContext.setupThreadRequestContext();
            TXHandle h = TX.requiresNew()
        )
        {
            return call.call();
        }
    }

    /**
     * 计算TableSuffix
     * 由0开始找未被占用的后缀（跳过L），没有就报错
     */
    private static String calcTableNameSuffix()
    {
        // Reads every stored suffix without locking. It must therefore run under the _calc lock
        // held by addCurrentInstance, or two instances could compute the same value.
        String sql = wrapNoShardingSQL("select FTableSuffix from " + TABLE_NAME);
        List<String> list = DB.query(DB_ROUTE, sql, null, rs ->
        {
            List<String> ret = new ArrayList<>(16);
            while (rs.next())
            {
                ret.add(rs.getString(1));
            }
            return ret;
        });
        // An empty table means nothing is taken, so the first suffix is "0".
        if (list.isEmpty())
        {
            return "0";
        }
        Set<Integer> used = new HashSet<>(list.size() + 1);
        // "L" (value 21) is marked used up front so it is never handed out.
        used.add(IntBase36Coder.toInt("L"));
        for (String suffix : list)
        {
            used.add(IntBase36Coder.toInt(suffix));
        }
        // Returns the smallest unused value in base 36. For example, stored "0", "1", "3" give
        // used {0,1,3,21} and the result "2"; with 0 to 20 all taken, the next result is "M" (22).
        for (int i = 0; i <= Integer.MAX_VALUE; i++)
        {
            if (!used.contains(i))
            {
                return IntBase36Coder.toString(i);
            }
        }
        throw new RuntimeException("Crazy, table " + TABLE_NAME + " has full!");
    }

    /**
     * 向注册中心表插入当前实例id相关信息
     */
    static String addCurrentInstance(Account account)
    {
        try
        {
            // The same primary-key statement serves both at table creation and when patching an
            // existing table below.
            String sqlCreatePK = wrapNoShardingSQL("EXEC P_ALTERPK 'PK_pktemp_instance', 't_pktemp_instance', 'FInstanceId', '1'");

            return call(account, () ->
            {
                // A node that fails to get the creation lock within 10 s loops and re-checks,
                // rather than creating the table itself. Only the lock holder issues the DDL, and
                // no node proceeds until the table exists.
                while (!DB.exitsTable(DB_ROUTE, TABLE_NAME))
                {
                    DLock dlock = DLock.create("/db/pktemptable/init_instance_suffix/_createtable/" +
                        account.getAccountId()).fastMode();
                    if (dlock.tryLock(10000))
                    {
                        try
                        {
                            // Checked again under the lock, because another node may have created
                            // the table between the outer check and acquiring the lock.
                            if (!DB.exitsTable(DB_ROUTE, TABLE_NAME))
                            {
                                String sql_create_table =
                                    wrapNoShardingSQL("create table " + TABLE_NAME + " (FInstanceId varchar(120), FTableSuffix varchar(6), FCreateTime datetime, FLastHeartbeatTime datetime)");
                                DB.execute(DB_ROUTE, sql_create_table);
                                // 创建index索引
                                String sql_create_table_index =
                                    wrapNoShardingSQL("CREATE UNIQUE INDEX IX_" + TABLE_NAME + " ON " + TABLE_NAME + "(FInstanceId)");
                                // The unique index on FInstanceId allows at most one row per
                                // instance.
                                DB.execute(DB_ROUTE, sql_create_table_index);
                                //按配置在注册中心表创建时直接添加上主键
                                if (PKTempTableConfig.isTableCreateWithPk())
                                {
                                    DB.execute(DB_ROUTE, sqlCreatePK);
                                }
                            }
                        }
                        finally
                        {
                            dlock.unlock();
                        }
                    }
                }
                //旧表升级：补上FLastHeartbeatTime列
                DLock dLock = DLock.create("/db/pktemptable/init_instance_suffix/_upgrade_table/" +
                    account.getAccountId()).fastMode();
                // tryLock with no wait: if another node holds the upgrade lock, this node skips
                // the column and key patching and continues.
                if (dLock.tryLock())
                {
                    try
                    {
                        // Older tables lack FLastHeartbeatTime, and the insert, heartbeat update
                        // and heartbeat read below all use that column.
                        if (!existColumn(DB_ROUTE, TABLE_NAME, "FLastHeartbeatTime"))
                        {
                            String sql = "ALTER TABLE " + TABLE_NAME + " ADD (FLastHeartbeatTime DATETIME)";
                            DB.execute(DB_ROUTE, sql);
                        }
                        //兼容已存在的表，尝试补建主键，失败忽略
                        if (PKTempTableConfig.isTableCreateWithPk())
                        {
                            try
                            {
                                // Fails when a key is already present; the error is discarded so
                                // registration continues.
                                DB.execute(DB_ROUTE, sqlCreatePK);
                            }
                            catch (Exception ignored)
                            {
                                DiscardUtil.discard();
                            }
                        }
                    }
                    finally
                    {
                        dLock.unlock();
                    }
                }

                // If a row already exists for INSTANCE_ID, its stored suffix is returned and
                // nothing new is inserted.
                String sql_query_exists_suffix = wrapNoShardingSQL("select FTableSuffix from " + TABLE_NAME + " where FInstanceId=?");
                String suffix = DB.query(DB_ROUTE, sql_query_exists_suffix, new Object[] {INSTANCE_ID}, rs ->
                {
                    if (rs.next())
                    {
                        return rs.getString(1);
                    }
                    return null;
                });
                if (suffix != null)
                {
                    return suffix;
                }
                DLock dlock = DLock.create(
                    "/db/pktemptable/init_instance_suffix/_calc/" + account.getAccountId()).fastMode();
                // Allocation and insert happen under one lock, waited for up to 60 s, so no two
                // instances can compute the same free suffix before either row is written. On
                // timeout a RuntimeException is raised and lands in the catch below.
                if (dlock.tryLock(60000))
                {
                    try
                    {
                        suffix = calcTableNameSuffix();
                        String sql_add_current_instance =
                            wrapNoShardingSQL("insert into " + TABLE_NAME + "(FInstanceId,FTableSuffix,FCreateTime,FLastHeartbeatTime) values(?,?,?,?)");
                        // Both times are set to now, so a new row reads as freshly alive.
                        DB.execute(DB_ROUTE, sql_add_current_instance,
                            new Object[] {INSTANCE_ID, suffix, new Date(), new Date()});
                        return suffix;
                    }
                    finally
                    {
                        dlock.unlock();
                    }
                }
                else
                {
                    throw new RuntimeException("acquire lock timeout: " + dlock);
                }
            });
        }
        catch (Exception e)
        {
            String msg = "DBInstanceTable addCurrentInstance " + account.getTenantId() + '.'
                + account.getAccountId() + '.' + INSTANCE_ID + " failed: " + e.getMessage();
            log.error(msg, e);
            return msg;
        }
    }

    static boolean existColumn(DBRoute dbRoute, String tableName, String columnName)
    {
        String sql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" +
            tableName + "' AND KSQL_COL_NAME ='" + columnName + "'";
        // ResultSet::next yields true as soon as the catalogue view returns any row for that table
        // and column.
        return DB.query(dbRoute, sql, ResultSet::next);
    }

    /**
     * 获取注册中心所有实例id集合
     * 屏蔽异常到log中返回empty，让注册中心定时任务 不需要关注异常处理
     */
    static List<String> getInstances(Account account)
    {
        try
        {
            return call(account, () ->
            {
                // Returns every registered id, with no heartbeat filtering.
                String sql = wrapNoShardingSQL("select FInstanceId from " + TABLE_NAME);
                return DB.query(DB_ROUTE, sql, null, rs ->
                {
                    List<String> ret = new ArrayList<>(16);
                    while (rs.next())
                    {
                        ret.add(rs.getString(1));
                    }
                    return ret;
                });
            });
        }
        catch (Exception e)
        {
            log.error(
                "DBInstanceTable getInstances " + account.getTenantId() + '.' + account.getAccountId() + " failed: " +
                    e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 删除注册中心指定已宕机的实例
     * 屏蔽异常到log中，让注册中心定时任务 不需要关注异常处理
     */
    static void removeInstance(Account account, String instanceId)
    {
        try
        {
            call(account, () ->
            {
                // Removes only the registry row; DBInstanceClear drops the instance's tables
                // before calling this.
                String sql = wrapNoShardingSQL("delete from " + TABLE_NAME + " where FInstanceId=?");
                DB.execute(DB_ROUTE, sql, new Object[] {instanceId});
                log.info(
                    "DBInstanceTable remove crash instance: " + instanceId + " ,tenant=" + account.getTenantId()
                        + " account=" + account.getAccountId()
                        + '.');
                return null;
            });
        }
        catch (Exception e)
        {
            log.error(
                "DBInstanceTable removeInstance " + account.getTenantId() + '.'
                    + account.getAccountId() + '.' + instanceId + " failed: " +
                    e.getMessage(), e);
        }
    }

    /**
     * 获取当前已注册中心表中指定实例尚存在的DBRoute下的临时表
     * 屏蔽异常到log中返回empty，让注册中心定时任务 不需要关注异常处理
     */
    static List<PKTempTablePooledObject> getInstanceExistsPKTempTable(Account account, String instanceId)
    {
        try
        {
            return call(account, () ->
            {
                // A missing registry table or an unregistered instance gives an empty list instead
                // of a query error.
                if (!DB.exitsTable(DB_ROUTE, TABLE_NAME))
                {
                    return Collections.emptyList();
                }
                String tableSuffix = queryTableNameSuffix(instanceId);
                if (tableSuffix == null)
                {
                    return Collections.emptyList();
                }
                // For example, suffix "1Z" becomes "_1Z" and the pattern becomes TEMP_%_1Z.
                String suffix = ("_" + tableSuffix).toUpperCase();
                List<PKTempTablePooledObject> all = new ArrayList<>(32);
                String likeName = ("TEMP_%" + suffix).toUpperCase();
                String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '"
                    + likeName + "'";
                //租户可能分库，遍历该账套的所有数据库实例
                Set<String> sharingIdSet = new HashSet<>(16);
                // A tenant's data may be split across several databases, so every DB instance of
                // the account is searched.
                for (DBInstance dbInstance : account.getDBInstanceList())
                {
                    for (DBConfig config : DBExtensionsRegister.getDBConfigs(account.getTenantId(),
                        dbInstance.getRouteKey(), account.getAccountId(), false))
                    {
                        //如果 为只读配置跳过
                        if (config.isReadOnly())
                            continue;
                        //同一sharingId只查询一次
                        if (!sharingIdSet.add(config.getSharingId()))
                            continue;
                        // Several configs can share one sharingId. Only the first writable config
                        // per id triggers a query, routed by the DB instance's route key.
                        DBRoute curRoute = DBRoute.of(dbInstance.getRouteKey());
                        List<String> list = DB.query(curRoute, sql, null, rs ->
                        {
                            List<String> ret = new ArrayList<>();
                            while (rs.next())
                            {
                                // In LIKE, "_" matches any single character, so names are
                                // uppercased and re-checked for the literal suffix. For example,
                                // TEMP_AB1Z matches TEMP_%_1Z but does not end with "_1Z", so it
                                // is dropped here.
                                String name = rs.getString(1).toUpperCase();
                                if (name.endsWith(suffix))
                                {
                                    ret.add(name);
                                }
                            }
                            return ret;
                        });
                        for (String table : list)
                        {
                            // RequestContextInfo.get() is the account context set up by call, so
                            // DBInstanceClear later drops the table under that same tenant.
                            PKTempTablePooledObject obj = new PKTempTablePooledObject(RequestContextInfo.get(),
                                curRoute, table);
                            all.add(obj);
                        }
                    }
                }
                return all;
            });
        }
        catch (Exception e)
        {
            log.error(
                "DBInstanceTable getInstanceExistsPKTempTable " + account.getTenantId() + '.'
                    + account.getAccountId() + '.' + instanceId
                    + " failed: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * 当前实例更新心跳时间
     * 屏蔽异常到log中，让注册中心心跳定时任务 不需要关注异常处理
     */
    static void updateInstanceHeartbeatTime(Account account)
    {
        RequestContextInfo requestContext = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (
                AutoCloseable ac = requestContext.setupThreadRequestContext();
                TXHandle h = TX.requiresNew()//使用独立事务，避免影响pktemp业务
        )
        {
            // Touches only this instance's row; if the row is missing, zero rows change and no
            // error follows.
            String sql = "UPDATE " + TABLE_NAME + " SET FLastHeartbeatTime=? WHERE FInstanceId=?";
            DB.update(DB_ROUTE, sql, new Object[] {new Date(), INSTANCE_ID});
        }
        catch (Exception e)
        {
            //抛异常的情况应该会比较少，靠log获取即可
            log.warn("DBInstanceTable update lastHeartbeatTime " + account.getTenantId() +
                '.' + account.getAccountId() + '.' + INSTANCE_ID + " failed:" +
                e.getMessage(), e);
        }
    }

    static List<DBRegistryInstanceHeartbeat> getDBRegistryInstances(Account account)
    {
        RequestContextInfo requestContext = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (
                AutoCloseable ac = requestContext.setupThreadRequestContext();
                TXHandle h = TX.requiresNew()//使用独立事务，避免影响pktemp业务
        )
        {
            return DB.query(DB_ROUTE, "SELECT FInstanceId,FLastHeartbeatTime from " + TABLE_NAME, rs ->
            {
                List<DBRegistryInstanceHeartbeat> instances = new ArrayList<>(16);
                while (rs.next())
                {
                    String instanceId = rs.getString("FInstanceId");
                    // Rows that existed before the column was added hold null here, and that null
                    // is passed through as a null time.
                    Timestamp heartTime = rs.getTimestamp("FLastHeartbeatTime");
                    instances.add(new DBRegistryInstanceHeartbeat(instanceId,
                        heartTime == null ? null : heartTime.toLocalDateTime()));
                }
                return instances;
            });
        }
        catch (Exception e)
        {
            //抛异常的情况应该会比较少，靠log获取即可
            log.warn("DBInstanceTable getDBRegistryInstances " + account.getTenantId() +
                '.' + account.getAccountId() + '.' + INSTANCE_ID + " failed:" +
                e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    private static String queryTableNameSuffix(String instanceId)
    {
        // Runs in the caller's context and transaction, and returns null when the instance has no
        // row.
        String sql = wrapNoShardingSQL("select FTableSuffix from " + TABLE_NAME + " where FInstanceId=?");
        return DB.query(DB_ROUTE, sql, new Object[] {instanceId}, rs ->
        {
            if (rs.next())
            {
                return rs.getString(1);
            }
            return null;
        });
    }
}
