/*
 * Static entry point that sends SQL queries, updates, batches and table-metadata lookups to a
 * BaseDB implementation chosen for each call. Most SQL entry points follow one path: a
 * DBLimiter.checkCount call, a rewrite of SELECT text for logic archive tables, a trace span and
 * audit record opened in try-with-resources and tagged with route, SQL and parameters, then a call
 * into getImpl(). getImpl prefers a thread-local implementation installed by __call, otherwise
 * XDBImpl when isXDBEnable holds, otherwise DBImpl. Writes made outside a transaction may be
 * wrapped in an internal transaction that is closed in a finally block. The enableSharding flag
 * and account set are static state fed by configuration observers and read by isXDBEnable.
 */
package kd.bos.db;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.sql.visitor.LogicArchiveTableVisitor;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.id.ID;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.util.Ternary;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Provide database access and some database metadata operation routines.
 * 
 */
@SdkPublic
public final class DB {

	/**
	 * Per-thread implementation override, set and removed only by __call; when present, getImpl
	 * returns it, and with sharding off isXDBEnable returns true only if it is an XDBImpl.
	 */
	private final static ThreadLocal<BaseDB> thDBImplForTest = new ThreadLocal<>();

	@SdkInternal
	public final static String tracer_type="DB";
	@SdkInternal
	public final static String tracer_dogetconnection="dogetconnection";
	@SdkInternal
	public final static String audit_name="db_cost";
	@SdkInternal
	public final static String tracer_parameter="parameter";

	/**
	 * Tag given to TX.required when update, execute, executeBatch or executeSqlBuilder opens its
	 * own transaction because the caller has none.
	 */
	private static final String INTERNAL_TX_TAG = "db-internal";
	private static final String TRACER_ALGOKEY = "algo";
	private static final String TRACER_DBROUTEKEY = "route";
	private static final String TRACER_SQL = "sql";
	private static final String TRACER_OPTION = "option";

	/**
	 * Written by the xdb.enable observer and by setEnableSharding, whichever runs last;
	 * isXDBEnable reads it on every call.
	 */
	private static boolean enableSharding = false;
	/**
	 * An empty set means every account qualifies once sharding is enabled; otherwise only listed
	 * account ids do.
	 */
	private static Set<String> enableAccountIds = new HashSet<>();

	static {
		// Observers are registered once, at class load, so the flags follow later configuration
		// changes without restart.
		ConfigurationUtil.observeBoolean("xdb.enable", false, v -> enableSharding = v);
		ConfigurationUtil.observeString("xdb.enable.accountids", "", v -> {
			// A null or empty value leaves the previous set in place, so the list can only be
			// replaced, not cleared, this way. Split is on commas with no trimming: "100,200"
			// gives {"100","200"}, while "100, 200" keeps the leading space in " 200".
			if (v != null && v.length() > 0) {
				enableAccountIds = new HashSet<>(Arrays.asList(v.split(",")));
			}
		});
	}

	public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
		return query(dbRoute, sql, null, rh);
	}

	/**
	 * 
	 * @param dbRoute
	 *            路由
	 * @param sql
	 *            一般是查询语句
	 * @param params
	 *            参数
	 * @param rh
	 *            将返回值视为数据库记录集的处理类
	 * @return 处理类返回的结果
	 */
	public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {

		// The limiter check runs before the SQL rewrite and before any span or audit record is
		// created.
		DBLimiter.checkCount();

		// Rewriting first means the audit record and the sql trace tag both hold the SQL that is
		// actually executed.
		sql = modifyLogicArchiveTableSql(sql, dbRoute);

		// Both resources close when the method exits, including when the implementation throws.
		try (TraceSpan ts = Tracer.create(tracer_type, "query"); Auditable audit = Audit.audit(audit_name, "query", sql)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			traceParameter(ts, params);

			// The open span is passed down so the implementation can attach its own details to the
			// same trace.
			return getImpl().query(dbRoute, sql, params, rh, ts);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
		return queryDataSet(algoKey, dbRoute, sql, null, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
		return queryDataSet(algoKey, dbRoute, sql, params, null);
	}

	/**
	 * 
	 * @param algoKey
	 *            algo
	 * @param dbRoute
	 *            路由
	 * @param sql
	 *            一般是查询语句
	 * @param params
	 *            参数
	 * 
	 * @param queryMeta
	 *            查询元数据
	 * @return {@link kd.bos.algo.DataSet} 返回值
	 * 
	 */
	@SdkInternal
	static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta) {

		// Same sequence as query, with the algo key added as a trace tag; queryMeta may be null,
		// as both public overloads pass.
		DBLimiter.checkCount();

		sql = modifyLogicArchiveTableSql(sql, dbRoute);
		try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet"); Auditable audit = Audit.audit(audit_name, "queryDataSet", sql)) {

			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			traceParameter(ts, params);

			return getImpl().queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts);
		}
	}

	/**
	 * @param algoKey
	 *            algo
	 * @param dbRoute
	 *            路由
	 * @param sql
	 *            一般是查询语句
	 * @param params
	 *            参数
	 * @param peekingSize
	 *            peekingDataSet需要检查的记录数
	 * @param queryMeta
	 *            查询元数据
	 * @return {@link PeekingDataSet} 返回值
	 */
	@SdkInternal
	static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
			int peekingSize, QueryMeta queryMeta) {
		DBLimiter.checkCount();

		sql = modifyLogicArchiveTableSql(sql, dbRoute);
		try (TraceSpan ts = Tracer.create(tracer_type, "queryPeekingDataSet");
				Auditable audit = Audit.audit(audit_name, "queryPeekingDataSet", sql)) {

			ts.addTag(TRACER_ALGOKEY, algoKey);
			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			traceParameter(ts, params);
			// The peek count goes into the option tag, e.g. peekingSize 100 is recorded as
			// "peekingSize=100".
			ts.addTag(TRACER_OPTION, "peekingSize=" + peekingSize);

			return getImpl().queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, queryMeta, ts);
		}
	}

	/**
	 * 不加入到当前事务。
	 * 
	 * @param query
	 *            执行查询逻辑
	 * @return 返回查询结果
	 */
	@SdkInternal
	public static <T> T queryAlone(Callable<T> query) {
		// Runs the callable directly through the implementation, with no limiter check, archive
		// rewrite, span or audit.
		return getImpl().queryAlone(query);
	}

	public static int update(DBRoute dbRoute, String sql) {
		return update(dbRoute, sql, null);
	}

	public static int update(DBRoute dbRoute, String sql, Object[] params) {
		DBLimiter.checkCount();

        // An internal transaction is opened only when the caller has none and XDB is enabled;
        // otherwise the handle stays null and the finally block does nothing.
        TXHandle txHandle = (TX.inTX() || !isXDBEnable()) ? null : TX.required(INTERNAL_TX_TAG);
        try {
            try (TraceSpan ts = Tracer.create(tracer_type, "update");
                    Auditable audit = Audit.audit(audit_name, "update", sql)) {

                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                traceParameter(ts, params);

                return getImpl().update(dbRoute, sql, params, ts, null);
            }
        } finally {
            if (txHandle != null) txHandle.close();
        }
	}

	/**
	 * Builder variant: executeSqlBuilder supplies a Ternary whose V1 is the span, V2 the
	 * implementation and V3 the generated SqlObject, and the temp-table release list travels with
	 * the SQL.
	 */
	public static int update(DBRoute dbRoute, SqlBuilder sb) {
		DBLimiter.checkCount();
		return executeSqlBuilder(dbRoute, sb,
				args -> args.getV2().update(dbRoute, args.getV3().getSql(), args.getV3().getParams(), args.getV1(),
						args.getV3().getTempTableReleaseList()),
				false);
	}

	public static boolean execute(DBRoute dbRoute, String sql) {
		return execute(dbRoute, sql, null);
	}

	public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
		DBLimiter.checkCount();

		sql = modifyLogicArchiveTableSql(sql, dbRoute);

        TXHandle txHandle = (TX.inTX() || !isXDBEnable()) ? null : TX.required(INTERNAL_TX_TAG);
        try {
            try (TraceSpan ts = Tracer.create(tracer_type, "execute");
                    Auditable audit = Audit.audit(audit_name, "execute", sql)) {

                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                traceParameter(ts, params);

                return getImpl().execute(dbRoute, sql, params, ts, null);
            }
        } finally {
            if (txHandle != null) txHandle.close();
        }
	}

    @SuppressWarnings("resource")
	public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
		DBLimiter.checkCount();

        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        // The emptiness check comes after the rewrite; a null or empty list throws before any
        // transaction or span is opened.
        if (paramsList == null || paramsList.isEmpty()) {
			throw new IllegalArgumentException("executeBatch paramsList can not be empty.");
		}

        // Unlike update and execute, the internal transaction here depends only on whether a
        // transaction is already open, not on XDB being enabled.
        TXHandle txHandle = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try {
            try (TraceSpan ts = Tracer.create(tracer_type, "executeBatch");
                    Auditable audit = Audit.audit(audit_name, "executeBatch", sql)) {

                int batchSize = paramsList.size();

                ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
                ts.addTag(TRACER_SQL, sql);
                ts.addTag(TRACER_OPTION, "batchSize=" + batchSize);

                // The tracing checks are repeated here so that paramsList.toArray runs only when
                // the parameter tag will be kept; each row is an Object[], so traceParameter
                // prints up to 50 rows with deepToString.
                if (batchSize > 0 && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
                        && TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
                    traceParameter(ts, paramsList.toArray());
                }

                return getImpl().executeBatch(dbRoute, sql, paramsList, ts, null);
            }
        } catch (RuntimeException e) {
            // Only the internal transaction is marked for rollback; a caller's transaction is left
            // for the caller to handle.
            if (txHandle != null) txHandle.markRollback();
            throw e;
        } finally {
            if (txHandle != null) txHandle.close();
        }
	}

	public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
		DBLimiter.checkCount();
		return executeSqlBuilder(dbRoute, sb,
				args -> args.getV2().execute(dbRoute, args.getV3().getSql(), args.getV3().getParams(), args.getV1(),
						args.getV3().getTempTableReleaseList()),
				false);
	}

	public static <T> T query(DBRoute dbRoute, SqlBuilder sb, ResultSetHandler<T> rh) {
		DBLimiter.checkCount();
		return executeSqlBuilder(dbRoute, sb,
				args -> args.getV2().query(dbRoute, args.getV3().getSql(), args.getV3().getParams(), rh, args.getV1(),
						args.getV3().getTempTableReleaseList()),
				true);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
		DBLimiter.checkCount();
		return executeSqlBuilder(dbRoute, sb,
				args -> args.getV2().queryDataSet(algoKey, dbRoute, args.getV3().getSql(), args.getV3().getParams(),
						null, args.getV1(), args.getV3().getTempTableReleaseList()),
				true);
	}

	/**
	 * Shared path for the SqlBuilder overloads. The implementation is resolved once so that the
	 * connection and the callback use the same BaseDB instance. Queries never get an internal
	 * transaction; writes get one only when no transaction is open and XDB is enabled.
	 */
	private static <R> R executeSqlBuilder(DBRoute dbRoute, SqlBuilder sb,
			Function<Ternary<TraceSpan, BaseDB, SqlObject>, R> cb, boolean isQuery) {
		BaseDB db = getImpl();
	    TXHandle txHandle = (isQuery || TX.inTX() || !isXDBEnable()) ? null : TX.required(INTERNAL_TX_TAG);

		try {
			if (sb.isUseTempTable() && ThreadReadWriteContext.isAllowUseTempTable()) {
				if (!TableVariableUtil.allowUseTableVariable(getDBType(dbRoute))) {
					// 不支持表变量时强制切换到写模式
					ThreadReadWriteContext.forceSetWriteMode();
				}
			}
		} catch (Exception throwable) {
			// This block runs before the try/finally below, so the internal handle must be closed
			// here or it would stay open when the temp-table check throws.
			if (txHandle != null) {// 释放内部事务后重新抛出
				txHandle.close();
			}
			throw throwable;
		}
		try {
			// A connection is opened with the builder's mock SQL because genSQLObject needs it to
			// produce the real SQL; it closes after the callback returns.
			try (TraceSpan ts = Tracer.create(tracer_type, "execute_SqlBuilder");
					DelegateConnection con = db.getConnection(dbRoute, sb.getMockSQL(), ts)) {
				SqlObject so = sb.genSQLObject(con);
				// The archive rewrite is applied to the generated SQL, after temp tables and
				// parameters are resolved.
				so.setSql(modifyLogicArchiveTableSql(so.getSql(), dbRoute));
				return cb.apply(new Ternary<TraceSpan, BaseDB, SqlObject>(ts, db, so));
			}
		} catch (SQLException e) {
			// Only SQLException is converted through SecureExceptionUtil; runtime exceptions from
			// the callback pass through unchanged.
			throw SecureExceptionUtil.wrapSQLException(e);
		} finally {
		    if (txHandle != null) {
                txHandle.close();
            }
		}
	}

	/**
	 * 标记只读，后续可能是写。
	 */
	@Deprecated
	@SdkInternal
	public static ThreadReadWriteContext beginThreadRead() {
		return ThreadReadWriteContext.createRead();
	}

	/**
	 * 标记一定是写，因此是始终写，后续也是写。
	 */
	@SdkInternal
	public static ThreadReadWriteContext beginThreadWrite() {
		return ThreadReadWriteContext.createWrite();
	}

	/**
	 * 标记一定是始终写，后续可能是读，也可能是写。
	 */
	@Deprecated
	@SdkInternal
	public static ThreadReadWriteContext beginThreadAutoReadWrite() {
		return ThreadReadWriteContext.createAutoReadWrite();
	}

	/**
	 * 标记只读，后续可能是写。
	 * 
	 * @param key
	 *            自定义
	 */
	@SdkInternal
	public static ThreadReadWriteContext beginThreadRead(String key) {
		return ThreadReadWriteContext.createRead(key);
	}

	/**
	 * 标记一定是始终写，后续可能是读，也可能是写。
	 * 
	 * @param key
	 *            自定义
	 */
	@SdkInternal
	public static ThreadReadWriteContext beginThreadAutoReadWrite(String key) {
		return ThreadReadWriteContext.createAutoReadWrite(key);
	}

	/**
	 * 结束当前线程的读写上下文。
	 */
	@SdkInternal
	public static void endThreadReadWrite() {
		// A no-op when the thread has no read/write context, so it can be called unconditionally
		// in cleanup code.
		ThreadReadWriteContext ctx = ThreadReadWriteContext.get();
		if (ctx != null) {
			ctx.close();
		}
	}

	@SdkInternal
	public static List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params) throws SQLException {
		try (TraceSpan ts = Tracer.create(tracer_type, "extractQuery");
				Auditable audit = Audit.audit(audit_name, "extractQuery", sql)) {

			// The algo tag gets the constant key string itself as its value, since this method
			// takes no algo key.
			ts.addTag(TRACER_ALGOKEY, TRACER_ALGOKEY);
			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			traceParameter(ts, params);
			
			// The rewrite happens after tagging here, so the trace records the SQL as the caller
			// gave it.
			sql = modifyLogicArchiveTableSql(sql, dbRoute);
			return getImpl().extractQuery(dbRoute, sql, params, ts);
		}
	}

	@Deprecated
	@SdkInternal
	public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
		DBLimiter.checkCount();

		try (TraceSpan ts = Tracer.create(tracer_type, "prepareBatch");
				Auditable audit = Audit.audit(audit_name, "prepareBatch", sql)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			
			sql = modifyLogicArchiveTableSql(sql, dbRoute);

			// The audit object is handed to the implementation but is closed by this try block
			// when the method returns.
			return getImpl().prepareBatch(dbRoute, sql, ts, audit);
		}
	}

	@Deprecated
	@SdkInternal
	public static PreparedStatement prepareStatement(DBRoute dbRoute, String sql) {
		DBLimiter.checkCount();
		try (TraceSpan ts = Tracer.create(tracer_type, "prepareStatement");
				Auditable audit = Audit.audit(audit_name, "prepareStatement", sql)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, sql);
			
			sql = modifyLogicArchiveTableSql(sql, dbRoute);

			return getImpl().preparedStatement(dbRoute, sql, ts, audit);
		}
	}

	/**
	 * 查询的时候，如果花时太长，可指定查询超时时间。
	 * 
	 * <pre>
	 * DataSet ds = DB.timeout(2).queryDataSet("", DBRoute.system, "select sleep(5)");
	 * </pre>
	 * 
	 * @param seconds 超时秒数
	 * @return 超时控制
	 */
	public static QueryTimeout timeout(int seconds) {
		// Returns the implementation's timeout wrapper, on which the query call is chained as in
		// the example above.
		return getImpl().timeout(seconds);
	}

	/**
	 * 获取最后一次写时的路由键值。
	 * 
	 * @return 返回路由键值
	 */
	@SdkInternal
	public static String getWrittenRouteKey() {
		return TX.getWrittenRouteKey();
	}

	/**
	 * 获取数据库类型
	 * 
	 * @param dbRoute 数据库路由
	 * @return 返回数据库类型
	 */
	public static DBType getDBType(DBRoute dbRoute) {
		return getImpl().getDBType(dbRoute);
	}

	/**
	 * 获取数据库实例
	 * 
	 * @param dbRoute 数据库路由
	 * @return 返回数据库实例名
	 */

	public static String getDatabaseName(DBRoute dbRoute) {

		try {
			// The connection comes from TX while skipping the write-archive check and is closed by
			// try-with-resources; the schema is read from the DelegateConnection configuration,
			// unwrapping first when the connection is a wrapper.
			try (Connection con = kd.bos.db.tx.TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {

				String schema;
				if (con instanceof DelegateConnection) {
					schema = ((DelegateConnection) con).getDBConfig().getSchema();
				} else {
					schema = con.unwrap(DelegateConnection.class).getDBConfig().getSchema();
				}
				return schema;
			}
		} catch (Exception e) {
			// Any failure, including the unwrap, is wrapped in a KDException with the SQL error
			// code and the original message.
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	/**
	 * 获取一个表的主键字段列表
	 * 
	 * @param dbRoute   路由
	 * @param table     数据表名
	 * @return 返回主键字段列表
	 */
	@SdkInternal
	public static List<String> getPrimaryKeys(DBRoute dbRoute, String table) {

		DBLimiter.checkCount();
		String traceTag = "getPrimaryKeys";
		// Metadata lookups reuse the span name "query" and put a readable label in the sql tag,
		// e.g. table t_a gives "getPrimaryKeys: t_a".
		try (TraceSpan ts = Tracer.create(tracer_type, "query");
				Auditable audit = Audit.audit(audit_name, traceTag, table)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, traceTag + ": " + table);

			return getImpl().getPrimaryKeys(dbRoute, table, ts);
		}
	}

	/**
	 * 获取一个表的索引信息
	 * 
	 * @param dbRoute   路由
	 * @param table     数据表名
	 * @return 返回索引信息列表
	 */
	@SdkInternal
	public static List<IndexInfo> getIndexInfo(DBRoute dbRoute, String table) {

		DBLimiter.checkCount();
		String traceTag = "getIndexInfo";
		try (TraceSpan ts = Tracer.create(tracer_type, "query");
				Auditable audit = Audit.audit(audit_name, traceTag, table)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, traceTag + ": " + table);
			return getImpl().getIndexInfo(dbRoute, table, ts);
		}
	}

	/**
	 * 获取一个表的字段元数据信息
	 * 
	 * @param dbRoute   路由
	 * @param table     数据表名
	 * @return 返回字段基本信息列表
	 */
	@SdkInternal
	public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String table) {

		DBLimiter.checkCount();
		String traceTag = "getFieldInfo";
		try (TraceSpan ts = Tracer.create(tracer_type, "query");
				Auditable audit = Audit.audit(audit_name, traceTag, table)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, traceTag + ": " + table);
			return getImpl().getFieldInfo(dbRoute, table, ts);
		}
	}

	/**
	 * 获取表中字段的列表
	 * 
	 * @param dbRoute    路由
	 * @param table      数据表名
	 * @return 字段名列表
	 */
	@SdkInternal
	public static List<String> getColumnNames(DBRoute dbRoute, String table) {

		DBLimiter.checkCount();
		String traceTag = "getColumnNames";
		try (TraceSpan ts = Tracer.create(tracer_type, "query");
				Auditable audit = Audit.audit(audit_name, traceTag, table)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(TRACER_SQL, traceTag + ": " + table);
			return getImpl().getColumnNames(dbRoute, table, ts);
		}
	}

	/**
	 * 判断表中的字段是否可为空
	 * 
	 * @param dbRoute    路由
	 * @param tableName  数据表名
	 * @param columnName 字段名
	 * @return true定义可以为空，
	 */
	@SdkInternal
	public static boolean columnIsNullable(DBRoute dbRoute, String tableName, String columnName) {

		DBLimiter.checkCount();
		try {
			try (TraceSpan ts = Tracer.create(tracer_type, "query");
					Auditable audit = Audit.audit(audit_name, "columnIsNullable", tableName)) {

				ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
				ts.addTag(TRACER_SQL, "columnIsNullable: " + tableName);
				// Any exception, checked or runtime, is rethrown wrapped in a plain
				// RuntimeException.
				return getImpl().columnIsNullable(dbRoute, tableName, columnName, ts);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 表格是否存在
	 * 
	 * @param dbRoute    路由
	 * @param tableName  表格名称
	 * @return true表示存在，否则为不存在
	 */
	public static boolean exitsTable(DBRoute dbRoute, String tableName) {

		DBLimiter.checkCount();
		String traceTag = "exitsTable";
		try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
				Auditable audit = Audit.audit(audit_name, traceTag, tableName)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			// The table name is recorded under the parameter tag rather than the sql tag, because
			// no SQL text exists at this level.
			ts.addTag(tracer_parameter, tableName);

			return getImpl().exitsTable(dbRoute, tableName, ts);
		}
	}

	/**
	 * 列表是否存在
	 * 
	 * @param dbRoute    路由
	 * @param tableName  表格名称
	 * @param columnName 字段名
	 * @return true表示存在，否则为不存在
	 */
	public static boolean existColumn(DBRoute dbRoute, String tableName, String columnName) {
		DBLimiter.checkCount();
		String traceTag = "existColumn";
		try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
				Auditable audit = Audit.audit(audit_name, traceTag, tableName, columnName)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_parameter, tableName);

			return getImpl().existColumn(dbRoute, tableName, columnName, ts);
		}
	}

	/**
	 * 获取数据表清单
	 * 
	 * @param dbRoute    路由
	 * @return 返回该路由下的所有数据表
	 */
	@SdkInternal
	public static List<String> getTables(DBRoute dbRoute) {
		DBLimiter.checkCount();
		String traceTag = "getTables";
		try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
				Auditable audit = Audit.audit(audit_name, traceTag)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			// The parameter tag holds only the method name, since there is no table argument.
			ts.addTag(tracer_parameter, traceTag);

			return getImpl().getTables(dbRoute, ts);
		}
	}

	/**
	 * 表格是否存在（供表管理使用）。
	 */
	@SdkInternal
	public static boolean exitsTableForManager(DBRoute dbRoute, String tableName) {

		DBLimiter.checkCount();
		String traceTag = "exitsTableForManager";
		try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
				Auditable audit = Audit.audit(audit_name, traceTag, tableName)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_parameter, tableName);

			return getImpl().exitsTableForManger(dbRoute, tableName, ts);
		}
	}

	/**
	 * 如果是分库分表，则返回原始表名；否则返回自身。
	 * 
	 * @param tableName 表格名
	 * @return 表格名
	 */
	@Deprecated
	@SdkInternal
	public static String getProtoTableNameIfShardingTable(String tableName) {
		return getImpl().getProtoTableNameIfShardingTable(tableName);
	}
	/**
	 * 如果是分库分表，则返回原始快照表的表名；否则返回自身。
	 * 
	 * @param tableName 表格名
	 * @return 表格名
	 */
	@SdkInternal
	public static String getOriginalsnapTableNameIfShardingTable(String tableName) {
		return getImpl().getOriginalsnapTableNameIfShardingTable(tableName);
	}

	/**
	 * 判断表中的索引是否存在.
	 * 
	 * @param dbRoute   路由.
	 * @param tableName 表格名称.
	 * @param indexName 索引名称
	 * @return true表示存在，否则为不存在.
	 */
	@SdkInternal
	public static boolean exitsIndex(DBRoute dbRoute, String tableName, String indexName) {

		DBLimiter.checkCount();
		String traceTag = "existsIndex";
		try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
				Auditable audit = Audit.audit(audit_name, traceTag, tableName)) {

			ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
			ts.addTag(tracer_parameter, tableName);

			// For sharded tables the index list is read from the original snapshot table and names
			// are compared without their shard suffix. The nested getIndexInfo call does its own
			// limiter check, span and audit, and the span opened here gets no result.
			if (XDB.get().isSharding(tableName)) {
				List<IndexInfo> ind = 
						getIndexInfo(dbRoute, DB.getOriginalsnapTableNameIfShardingTable(tableName));
				// 去掉分片后缀（最后一个'$'及其后的部分）
				Function<String, String> unwrapName = t -> {
				    int p = t.lastIndexOf('$');
				    if (p != -1) {
				    	return t.substring(0, p);
				    }
				    return t;
				};
				String unwrappedIndexName = unwrapName.apply(indexName);
				// Matching is case-insensitive after unwrapping both sides: request "idx_a$2"
				// becomes "idx_a" and matches a stored "IDX_A$0".
				return ind.stream().anyMatch(i -> unwrapName.apply(i.getIndexName()).equalsIgnoreCase(unwrappedIndexName));
			}
			return getImpl().existsIndex(dbRoute, tableName, indexName, ts);
		}
	}

	@SdkInternal
	public static boolean isUseTheSameDatabase(String... dbRoutes) {

		return getImpl().isUseTheSameDatabase(dbRoutes);
	}

	@Deprecated
	@SdkInternal
	public static int genIntId(String tableName) {

		// Always throws; callers need genLongId or genLongIds instead.
		throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_1", "不支持genIntId，请用genLongId。"));
	}

	@Deprecated
	@SdkInternal
	public static int[] genIntIds(String tableName, int count) {

		throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_2", "不支持genIntIds，请用genLongIds。"));
	}

	@SdkInternal
	public static long genLongId(String tableName) {

		// The table name is ignored; ids come from the global ID generator, the same source used
		// by genGlobalLongId.
		return ID.genLongId();
	}

	@SdkInternal
	public static long[] genLongIds(String tableName, int count) {

		return ID.genLongIds(count);
	}

	@SdkInternal
	public static String genStringId(String tableName) {

		return ID.genStringId();
	}
	
	@SdkInternal
	public static String[] genStringIds(String tableName, int count) {

		return ID.genStringIds(count);
	}

	@SdkInternal
	public static long genGlobalLongId() {
		return ID.genLongId();
	}

	@SdkInternal
	public static long[] genGlobalLongIds(int count) {

		return ID.genLongIds(count);
	}

	/**
	 * 表格访问是否启用XDB
	 */
	@SdkInternal
	public static boolean isXDBEnable() {
		// With sharding on, XDB applies only inside a request context and only for an allowed
		// account: with ids "100,200", account 200 gives true and account 300 gives false. With
		// sharding off it is true only while __call has installed XDBImpl on this thread.
		if (enableSharding) {
			// getRequestContext is checked first so that, with no context, the method returns
			// false without calling get.
			RequestContextInfo rc = RequestContextInfo.getRequestContext() == null ? null : RequestContextInfo.get();
			if (rc == null) {
				return false;
			}
			return enableAccountIds.isEmpty() || enableAccountIds.contains(rc.getAccountId());
		}
		else {
			BaseDB thDB = thDBImplForTest.get();
			return null != thDB && thDB instanceof XDBImpl;
		}
	}

	/**
	 * 表格是否分库分表
	 * 
	 * @return true: 已经分库分表，否则false。
	 */
	@SdkInternal
	public static boolean isSharded(String tableName) {
		// Uses XDBConfig's own switch, independent of enableSharding and the account list;
		// sharding configs are loaded before the lookup, and a table with no config counts as not
		// sharded.
		if(XDBConfig.isXDBEnabled()) {
			// 加载分表配置
			ShardingManager.get().loadShardingConfigs(false);
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
			return config != null && config.isEnabled();
		}
		return false;
	}
	
	/**
	 * 是否输出SQL内容
	 * 
	 * @return true表示输出SQL内容
	 */
	@SdkInternal
	public static boolean isSqlOut() {
		return getImpl().isSqlOut();
	}

    /**
     * 是否启用了读写分离
     * 
     * @return true表示启用了读写分离
     */
    @SdkInternal
    public static boolean isSplittingReadEnable() {
        return SplittingReadConfig.isSplittingReadEnable();
    }

    /**
     * 是否启用了自动读写分离
     * 
     * @return true表示启用了自动读写分离
     */
	@SdkInternal
	public static boolean isSplittingAutoReadWrite() {
		return SplittingReadConfig.isSplittingAutoReadWrite();
	}

	/**
	 * 设置以输出SQL内容
	 */
	@SdkInternal
	public static void setSqlOut(boolean sqlOut) {
		getImpl().setSqlOut(sqlOut);
	}

    @SdkInternal
    public static void setSqlLogger(SqlLogger sqlLogger) {
        // Set through a static method on BaseDB, not through getImpl, so it does not depend on
        // which implementation this thread resolves.
        BaseDB.setSqlLogger(sqlLogger);
    }

    @SdkInternal
    public static void __setAccessible(boolean accessible) {
        getImpl().setAccessible(accessible);
    }

    /**
     * 设置，可以使用新版本的xdb tablemanager。
     * 
     * @param dbRoute 要访问的路由。
     * @param readOnly 是否只读访问。
     * @param tablemanagerCallable 使用新版的xdb tablemanager的扩展函数。
     * @throws Exception tablemanagerCallable的异常抛出。
     */
    @SdkInternal
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute dbRoute, boolean readOnly, Callable<T> tablemanagerCallable) throws Exception {
        // Opens a span only, with no limiter check or audit record, around the implementation's
        // extended-context call.
        try (TraceSpan ts = Tracer.create(tracer_type, "setupExtContextForUsingXdbTableManager")) {
            return getImpl().callWithExtContext(dbRoute, readOnly, tablemanagerCallable);
        }
    }

    /**
     * 在当前线程内切换实现后执行callable。
     * 
     * <pre>
     * xdb = true {@link XDBImpl}
     * xdb = false {@link DBImpl}
     * </pre>
     * 
     * @param xdb
     * @param callable
     * @throws Exception
     */
    @SdkInternal
	public static <T> T __call(boolean xdb, Callable<T> callable) throws Exception {
		// The override is removed in finally, so it never outlives the callable. Calls do not
		// nest: an inner __call removes the value, and the rest of the outer callable then sees no
		// override.
		thDBImplForTest.set(xdb ? XDBImpl.getInstance() : DBImpl.getInstance());
		try {
			return callable.call();
		}
		finally {
			thDBImplForTest.remove();
		}
	}

	/**
	 * 绕过连接打开数的检查。
	 * 
	 * @param b
	 */
	@SdkInternal
	public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
		TX.__setIgnoreCheckThreadGetMaxConnectionCount(b);
	}

	@SdkInternal
    public static boolean isEnableSharding() {
		return enableSharding;
	}

	@SdkInternal
    public static void setEnableSharding(boolean enableSharding) {
    	// Writes the same field as the xdb.enable observer; a later configuration change
    	// overwrites this value.
    	DB.enableSharding = enableSharding;
	}

	/**
	 * Stack-trace text of the first failure in getImpl, kept for the life of the class and reused
	 * as the message for every later failure.
	 */
	private static String dbImplExceptionInInitializerError;

	private static BaseDB getImpl() {

		try {
			BaseDB thDB = thDBImplForTest.get();
			// Resolution order: thread override, then XDBImpl if isXDBEnable, then DBImpl.
			BaseDB ret = null != thDB ? thDB : (isXDBEnable() ? XDBImpl.getInstance() : DBImpl.getInstance());
			// Sharding configs are loaded each time XDBImpl is chosen, so every XDB call goes
			// through the loader before use.
			if(ret instanceof XDBImpl) {
				// 加载分表配置
				ShardingManager.get().loadShardingConfigs(false);
			}
			return ret;

		} catch (Throwable e) {

			// Only the first failure's trace is captured; later errors log and rethrow with that
			// same text while chaining their own exception as the cause.
			if (dbImplExceptionInInitializerError == null) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				dbImplExceptionInInitializerError = sw.toString();
			}

			LogFactory.getLog("DB").error(dbImplExceptionInInitializerError, e);

			throw new RuntimeException(dbImplExceptionInInitializerError, e);
		}

	}

	/**
	 * Adds the parameter tag only when tracing is active and both the DB type and the parameter
	 * tag are enabled. At most 50 values are printed with deepToString, the outer brackets are
	 * stripped and the text is cut to 4096 characters plus "...". Example: {1, "a"} prints as "[1,
	 * a]" and is tagged "1, a".
	 */
	private static void traceParameter(TraceSpan ts, Object... parameters) {
		if (null != parameters && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type)
				&& TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {

			int maxSize = 50;
			StringBuilder s = new StringBuilder(1024*4);
			if (parameters.length > maxSize) {
				Object[] interceptParameter = Arrays.copyOf(parameters, maxSize);
				s.append(Arrays.deepToString(interceptParameter));
			} else {
				s.append(Arrays.deepToString(parameters));
			}

			// A null array never reaches here, and an empty array prints as "[]" with length 2, so
			// it adds no tag.
			if (s.length() > 2) {
				String p = s.toString().substring(1, s.length() - 1);
				if (p.length() > 4096) {
					p = p.substring(0, 4096) + "...";
				}
				ts.addTag(tracer_parameter, p);
			}
		}
	}

	/**
	 * Rewrites the SQL only when the archive route is effective, the target route key equals the
	 * archive route's key, and the real archive key differs from it. Any other case returns the
	 * text unchanged.
	 */
	private static String modifyLogicArchiveTableSql(String sql, DBRoute dbRoute) {
		ArchiveRoute ar = ArchiveRoute.get();
		if (ar != null && ar.isEffective()) {
			String routeKey = dbRoute.getRouteKey();
			if (routeKey.equals(ar.getRouteKey())) {
				String archiveRouteKey = ar.getArchiveRouteKey();
				LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
				archiveRouteKey = logicArchiveRoute.getRealArchiveKey();
				if (!routeKey.equals(archiveRouteKey)) {
					// Only the first parsed statement is examined, and parsing always uses the
					// MySQL dialect whatever getDBType reports for the route.
					SQLStatement sqlStatement = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
					// Only SELECT statements are rewritten; updates, inserts and DDL pass through
					// as given.
					if (sqlStatement instanceof SQLSelectStatement) {
						// Archive configs are loaded before the visitor runs, so the table mapping
						// is in place when the tables are renamed with the logic suffix.
						DBArchiveRuntime.get().loadArchiveConfigs(false);
						LogicArchiveTableVisitor visitor = new LogicArchiveTableVisitor(logicArchiveRoute.getLogicSuffix());
						sqlStatement.accept(visitor);
						sql = SQLUtils.toSQLString(sqlStatement);
					}
				}
			}
		}
		return sql;
	}
}
