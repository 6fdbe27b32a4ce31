/*
 * Runs SQL for the sharding-aware database layer. Each query, update or batch builds an ExtContext
 * from the route key and a DelegateConnection, hands the statement to ExtXDB, and wraps it with
 * SQL statistics, logging, auditing and cost logging. The single instance is created when the
 * class loads, and its init sets up sharding, the query timeout and, on a background thread, the
 * event bus for sharding data moves. The update and execute entry points fetch a connection and
 * delegate to the connection-taking update and executeBatch with closing enabled. Queries either
 * release their connection, statements and thread setup at once or pass them to a QueryResource
 * for later release.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.bundle.Resources;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateConnectionHolder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXImplicitObject;
import kd.bos.exception.KDExceptionKit;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtContextThreadCloser;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEventHandler;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.util.Threads;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class XDBImpl extends BaseDB {
  /**
   * Eager singleton: the constructor runs init, so sharding and event-bus setup happen when this
   * class is first initialized.
   */
  private static final XDBImpl self = new XDBImpl();

  static XDBImpl getInstance() {
    return self;
  }

  private XDBImpl() {
    init();
  }

  @Override
  protected void init() {
    super.init();
    this.dbLogTag = "xdb ";
    ShardingManager.get().setupXDB(5000);
    SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
    final XDBConfig xconfig = XDBConfig.get();
    // The observer keeps this instance's queryTimeoutSeconds and the shared XDBConfig in step
    // whenever the "db.query.timeout" setting changes, with 300 seconds as the default value.
    ConfigurationUtil.observeInteger("db.query.timeout", 300, (given) -> {
      queryTimeoutSeconds = given;
      xconfig.setQueryTimeoutSeconds(queryTimeoutSeconds);
    });
    // Event-bus setup runs on its own thread after a one-second sleep, so init returns without
    // waiting. It subscribes the data-move handler and starts the cache cleaner only when the
    // xdb.enable system property is true and xdb.env.unittest is not.
    final Thread t = new Thread(Threads.wrapRunnable(
      () -> {
        try {
          Thread.sleep(1000);
          if (!Boolean.getBoolean("xdb.env.unittest")) {
            if (Boolean.getBoolean("xdb.enable")) {
              final String channel = "sharding-data-move";
              EventBus.subscribe(channel,
                ShardingDataMoveCommittedEvent.class, new ShardingDataMoveCommittedEventHandler());
              EventBus.startService(channel);
              ShardingStrategyCacheCleaner.initEventBus();
            }
          }
        } catch (Exception e) {
          log.error("XDB-EventBus started error."
              + "AccountID=" + RequestContextInfo.get().getAccountId(),
            e.getMessage(), e);
          // The failure is logged with the account ID and rethrown, which ends only this
          // background thread, because init has already returned.
          throw new RuntimeException("XDB-EventBus started error."
            + "AccountID=" + RequestContextInfo.get().getAccountId(), e);
        }
      }));
    t.start();
  }

  @Override
  int update(final DBRoute dbRoute, final String sql, final Object[] params,
                       final TraceSpan ts, List<AutoCloseable> tempTableReleaseList) {
    // Gets a connection for the route and passes closeConn as true, so the connection is closed
    // once the single update finishes.
    return this.update(dbRoute,
        this.getConnection(dbRoute, sql, ts),
        true, sql,
        tempTableReleaseList, params);
  }

  @Override
  boolean execute(final DBRoute dbRoute, final String sql, final Object[] params,
                            final TraceSpan ts, List<AutoCloseable> tempTableReleaseList) {
    // Wraps a single parameter array into a one-element list. With null params, the empty list
    // makes executeBatch run the SQL without parameters.
    final List<Object[]> paramsList;
    if (params != null) {
      paramsList = new ArrayList<Object[]>(1);
      paramsList.add(params);
    } else {
      paramsList = Collections.emptyList();
    }
    final int [] uc = this.executeBatch(dbRoute, sql, paramsList, ts, tempTableReleaseList);
    // Returns true when any count is positive. For example, counts {0, 2} give true, while {0} or
    // an empty array give false.
    for (int c : uc) {
      if (c > 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  int[] executeBatch(final DBRoute dbRoute, final String sql,
      final List<Object[]> paramsList, final TraceSpan ts, List<AutoCloseable> tempTableReleaseList) {
    // As in update, closeConn is true, so this connection is closed after the batch.
    return this.executeBatch(dbRoute, this.getConnection(dbRoute, sql, ts),
        true, sql, paramsList, tempTableReleaseList);
  }

  @Override
  <T> QueryResult<T> query(DBRoute dbRoute,
                                     DelegateConnection con,
                                     boolean close,
                                     String sql,
                                     ResultSetHandler<T> rsh,
                                     boolean convertResultSet,
                                     Object... params) {
    // The implicit-transaction handle may be null, hence the null checks before each release; it
    // is released on both the close path and the deferred path.
    TXImplicitObject.ImplicitObject implicitObject =
      con.getCtx()
        .getImplicitObject()
        .handleImplicitTransaction(sql, con);
    boolean rollback = false;
    QueryResource resource = null;
    try {
      // ExResultSetHandler is rejected before the context or thread setup is built, and the outer
      // catch wraps the exception.
      if (rsh instanceof ExResultSetHandler) {
        throw new UnsupportedOperationException(
          Resources.get("bos-dbengine", "XDBImpl_0", "不再支持该接口: ") + ExResultSetHandler.class);
      }
      final ExtContext ctx =
          new ExtContext(dbRoute.getRouteKey(), con, new RequestParallelExecuteContext());
      ResultSet rs = null;
      T result = null;
      final long startMillis = System.currentTimeMillis();
      // The thread setup is undone by threadCloser.close(), either in the finally or in the deferred
      // closer, never both.
      final ExtContextThreadCloser threadCloser = ctx.setupThread(true);
      try (final MetricsCollector mc = MetricsCollector.createCollector()) {
        statSQL(sql);
        if (sqlLogger != null) {
          sqlLogger.logSQL(sql);
        }
        if (Audit.isEnable()) {
          this.audit(sql);
        }
        // The two branches differ only in the ExtXDB overload used and in that only the
        // parameterless branch runs ForbidHardSQL auditing afterwards.
        if (params == null || params.length == 0) {
          rs = ExtXDB.query(ctx, sql);
          try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
            // When convertResultSet is set, the handler reads a result set converted through
            // QueryMeta for the connection's database type instead of the raw one.
            if (convertResultSet) {
              rs =
                QueryMeta
                  .createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
                  .convertResultSet(rs);
            }
            result = rsh.handle(rs);
          }
          if (Audit.isEnable()) {
            ForbidHardSQL.audit(sql);
          }
        } else {
          rs = ExtXDB.query(ctx, sql, params);
          try (TraceSpan tts = Tracer.create(DB.tracer_type, "result_handle")) {
            if (convertResultSet) {
              rs =
                QueryMeta
                  .createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
                  .convertResultSet(rs);
            }
            result = rsh.handle(rs);
          }
        }
      } catch (final Throwable e) {
        // Setting rollback makes the finally close the connection with rollback even when the
        // caller asked to keep resources open.
        rollback = true;
        close(rs);
        try {
          ctx.closeStatements();
        } catch (final Throwable ignore) {
        }
        throw this.rethrow(con, e, sql, params);
      } finally {
        if (this.enableOutSQL) {
          this.logSQLCost(dbRoute, con, sql, params, startMillis);
        }
        // Resources are released now when the caller asked for closing, or when the query failed,
        // since no resource reaches the caller then. Inside a transaction the connection stays
        // with TX.
        if (close || rollback) {
          if (implicitObject != null) {
            implicitObject.release();
          }
          threadCloser.close();
          close(rs);
          try {
            ctx.closeStatements();
          } catch (Throwable ignore) {
          } finally {
            this.close(con, rollback);
          }
        } else {
          // Resources stay open and are released later through the QueryResource.
          final ResultSet frs = rs;
          // The deferred closer repeats the release steps of the close branch except closing the
          // connection, which is given to QueryResource itself.
          resource = new QueryResource(con, sql, () -> {
            if (implicitObject != null) {
              implicitObject.release();
            }
            threadCloser.close();
            close(frs);
            ctx.closeStatements();
          });
        }
      }
      // resource is null when everything was already released, so a caller that asked for closing
      // gets a QueryResult without a resource.
      return new QueryResult<>(result, resource);
    } catch (Throwable e) {
      // Every Throwable, including the one built by rethrow, leaves as a runtime exception through
      // KDExceptionKit.
      throw KDExceptionKit.wrapRuntimeException(e);
    }
  }

  /**
   * Runs one update on the given connection and returns the row count from ExtXDB. Unlike query,
   * this passes the params to sqlLogger.
   */
  @Override
  int update(final DBRoute dbRoute, final DelegateConnection conn,
      final boolean closeConn, final String sql, List<AutoCloseable> tempTableReleaseList, final Object... params) {
    try {
      final ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conn, new RequestParallelExecuteContext());
      boolean rollback = false;
      int rows = 0;
      final long startMillis = System.currentTimeMillis();
      try {
        statSQL(sql);
        if (sqlLogger != null) {
          sqlLogger.logSQL(sql, params);
        }
        if (Audit.isEnable()) {
          this.audit(sql);
        }
        if (params == null || params.length == 0) {
          rows = ExtXDB.update(ctx, sql);
          if (Audit.isEnable()) {
            ForbidHardSQL.audit(sql);
          }
        } else {
          rows = ExtXDB.update(ctx, sql, params);
        }
      } catch (final Throwable e) {
        rollback = true;
        throw this.rethrow(conn, e, sql, params);
      } finally {
        if (this.enableOutSQL) {
          this.logSQLCost(dbRoute, conn, sql, params, startMillis);
        }
        // Statements are closed first, and the nested finally still handles the connection if
        // closing them throws.
        try {
          ctx.closeStatements();
        } finally {
          // The connection and temp tables are released when the caller asked for closing, or when
          // the update failed outside a transaction; inside a transaction a failed connection is
          // left to TX. For example, with closeConn false, a failure and TX.inTX() false, the
          // connection is closed with rollback.
          if (closeConn || (rollback && !TX.inTX())) {
            this.close(conn, rollback);
            releaseTempTableList(tempTableReleaseList);
          }
        }
      }
      return rows;
    } catch (Throwable e) {
      throw KDExceptionKit.wrapRuntimeException(e);
    }
  }

  /**
   * A null paramsList is rejected before any context is built, so the finally below never sees it.
   */
  private int[] executeBatch(final DBRoute dbRoute, final DelegateConnection conn,
      final boolean closeConn, final String sql, final List<Object[]> paramsList, List<AutoCloseable> tempTableList) {
    try {
      if (paramsList == null) {
        throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
      }
      final ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conn, new RequestParallelExecuteContext());
      boolean rollback = false;
      final long startMillis = System.currentTimeMillis();
      try {
        statSQL(sql);
        if (sqlLogger != null) {
          sqlLogger.logSQL(sql);
        }
        if (Audit.isEnable()) {
          this.audit(sql);
        }
        // An empty list runs the SQL once without parameters. Otherwise splitExecuteBatch receives
        // the list and calls ExtXDB.executeBatch with each parameter sublist it passes in.
        if (paramsList.isEmpty()) {
          int[] ret = ExtXDB.executeBatch(ctx, sql);
          if (Audit.isEnable()) {
            ForbidHardSQL.audit(sql);
          }
          return ret;
        } else {
          return splitExecuteBatch(paramsList,
              (shardParamsList) -> ExtXDB.executeBatch(ctx, sql, shardParamsList));
        }
      } catch (final Throwable e) {
        rollback = true;
        // rethrow receives the parameter arrays as one array, one element per row.
        throw this.rethrow(conn, e, sql, paramsList.toArray());
      } finally {
        if (this.enableOutSQL) {
          this.logSQLCost(dbRoute, conn, sql, paramsList, startMillis);
        }
        try {
          ctx.closeStatements();
        } finally {
          // Same release rule as in update: release on request, or after a failure outside a
          // transaction.
          if (closeConn || (rollback && !TX.inTX())) {
            close(conn, rollback);
            releaseTempTableList(tempTableList);
          }
        }
      }
    } catch (Throwable e) {
      throw KDExceptionKit.wrapRuntimeException(e);
    }
  }

  /**
   * Runs the callable through ExtXDB.call with a context whose connection is supplied by
   * TX.__getConnection for the route key and read-only flag. The holder is closed by
   * try-with-resources whether the call returns or throws.
   */
  @Override
  <T> T callWithExtContext(DBRoute dbRoute,
                                        boolean readOnly,
                                        Callable<T> callable)
          throws Exception {
    try (final DelegateConnectionHolder conh =
           new DelegateConnectionHolder(
             () -> (DelegateConnection) TX.__getConnection(dbRoute.getRouteKey(), readOnly))) {
      final ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh,
        new RequestParallelExecuteContext());
      return ExtXDB.call(ctx, callable);
    }
  }

  @Override
  public DefaultPreparedBatch prepareBatch(DBRoute dbRoute,
                                           String sql,
                                           TraceSpan ts,
                                           Auditable audit) {
    // Prepared batches and prepared statements do not go through ExtXDB; DBImpl handles them for
    // the same route.
    return DBImpl.getInstance().prepareBatch(dbRoute, sql, ts, audit);
  }

  @Override
  PreparedStatement preparedStatement(DBRoute dbRoute,
                                             String sql,
                                             TraceSpan ts,
                                             Auditable audit) {
    return DBImpl.getInstance().preparedStatement(dbRoute, sql, ts, audit);
  }

  @Override
  List<ExtractQuery> extractQuery(DBRoute dbRoute,
                                            String sql,
                                            Object[] params, TraceSpan ts) throws SQLException {
    // ExtXDB.extractSQLs splits the SQL into SQL and parameter pairs, and each pair becomes an
    // ExtractQueryImpl on the same route. The connection holder is closed when the method returns.
    try (final DelegateConnectionHolder conh =
           new DelegateConnectionHolder(() -> this.getConnection(dbRoute, sql, ts))) {
      List<ExtractQuery> ret = new ArrayList<>(1);
      final ExtContext ctx = new ExtContext(dbRoute.getRouteKey(), conh,
        new RequestParallelExecuteContext());
      List<SQLInfo> sqlInfos = ExtXDB.extractSQLs(ctx, sql, params);
      for (SQLInfo sqlInfo : sqlInfos) {
        ret.add(new ExtractQueryImpl(dbRoute, sqlInfo.getSql(), sqlInfo.getParams()));
      }
      return ret;
    }
  }

  @Override
  QueryTimeout timeout(int seconds) {
    // Timeout objects come from ExtXDB, so they apply to statements it runs.
    return ExtXDB.timeout(seconds);
  }
}
