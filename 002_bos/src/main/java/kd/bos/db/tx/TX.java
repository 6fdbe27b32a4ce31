/*
 * Keeps per-thread transaction state as a chain of TXContext objects in tx_holder. declareBegin
 * either joins the current context by raising its reference count, or pushes a new child context
 * whose parent is the previous one; doEnd restores the parent returned by TXContext.end.
 * Connections always come from the current context, or, when no transaction was declared, from an
 * implicit NOT_SUPPORTED context created lazily and kept separately in out_tx_holder. Alone
 * connections get their own context, recorded in mockalone_tx_holder. checkLeak is the sweep that
 * closes those, ends every open context and reports the non-implicit ones, so each begin must be
 * ended on the same thread in reverse order.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kd.bos.bundle.Resources;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.WriteArchiveContext;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.db.dbsystem.DBSystem;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.ksql.extension.KSQLExtensionsRegister;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.util.Pair;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 事务
 * <p>
 * 支持REQUIRES_NEW、REQUIRED、NOT_SUPPORTED、NESTED等传播方式。
 */
@SdkPublic
public final class TX {

	@SdkInternal
	public static final String IMPLICIT_TRANSACTION_TAG = "Implicit-transaction";
	
	@SdkInternal
	public static final String MOCKALONE_TRANSACTION_TAG = "Alone-transaction";

	private static final String NONAME_TRANSACTION_TAG = "noname";

	/**
	 * Per-thread response exception set through setResponseException; checkLeak attaches it as the
	 * cause of the leak error so the original failure stays visible.
	 */
	private static final ThreadLocal<Throwable> thException = ThreadLocals.create();

	/** transaction context holder */
	private static final ThreadLocal<TXContext> tx_holder = new ThreadLocal<>();
	/** implicit transaction context holder */
	private static final ThreadLocal<TXContext> out_tx_holder = ThreadLocals.create();

	/**
	 * Collects every context created by __getAloneConnection on this thread; checkLeak closes the
	 * whole collection.
	 */
	private static final ThreadLocal<MockAloneContexts> mockalone_tx_holder = ThreadLocals
			.create(() -> new MockAloneContexts());

	/** cross caller has transaction 标识 */
	private static final ThreadLocal<Boolean> th_cross_caller_has_transaction = new ThreadLocal<>();

	/**
	 * The anonymous subclass overrides nothing, so the interface's own behaviour applies until
	 * __setDataSourceProvider replaces it; the field is static, so a replacement affects all
	 * threads.
	 */
	private static DataSourceInfoProvider dsProvider = new DataSourceInfoProvider() {
	};

	@SdkInternal
	public static void __setDataSourceProvider(DataSourceInfoProvider dsProvider) {
		TX.dsProvider = dsProvider;
	}

	/**
	 * 获取连接, 并关闭其自动提交.
	 * 
	 * @return DelegateConnection
	 */
	@Deprecated
	@SdkInternal
	public static Connection getConnection(String routeKey, boolean requestForReadOnly) {
		// The cast assumes __getConnection hands back a DelegateConnection. Auto-commit is turned
		// off here even outside a transaction, unlike __getConnection, which turns it off only
		// when the context is in a transaction.
		DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly);
		try {
			con.__setAutoCommit(false);
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
		return con;
	}

	/**
	 * 获取连接, 并关闭其自动提交.
	 * 
	 * @return DelegateConnection
	 */
	@Deprecated
	@SdkInternal
	public static Connection getConnection(String routeKey, boolean requestForReadOnly, String... useTables) {
		DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly, useTables);
		try {
			con.__setAutoCommit(false);
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
		return con;
	}

	/**
	 * 获取连接, 并关闭其自动提交.
	 * 
	 * @return DelegateConnection
	 */
	@Deprecated
	@SdkInternal
	public static Connection getConnection(String routeKey, boolean requestForReadOnly, String mainTable,
			String... useTables) {
		DelegateConnection con = (DelegateConnection) __getConnection(routeKey, requestForReadOnly, mainTable,
				useTables);
		try {
			con.__setAutoCommit(false);
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
		return con;
	}

	/**
	 * 跳过归档写配置检查, 获取一个连接.
	 * 
	 * @param routeKey 路由字符串
	 * @param requestForReadOnly 是否只读, 允许时可能从只读库上获取
	 * @return Connection
	 */
	@SdkInternal
	public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean requestForReadOnly) {
		// 跳过归档写配置检查.
		try (WriteArchiveContext ctx = WriteArchiveContext.create(routeKey)) {
			// The WriteArchiveContext stays open only while this one connection is obtained, so
			// the skipped archive-write check is limited to this lookup.
			return __getConnection(routeKey, requestForReadOnly, empty_strings);
		}
	}

	/**
	 * 获取一个连接.
	 * 
	 * @param routeKey 路由字符串
	 * @param requestForReadOnly 是否只读, 允许时可能从只读库上获取
	 * @return Connection
	 */
	@SdkInternal
	public static Connection __getConnection(String routeKey, boolean requestForReadOnly) {
		return __getConnection(routeKey, requestForReadOnly, empty_strings);
	}

	@SdkInternal
	public static Connection __getConnection(String routeKey, boolean requestForReadOnly, String... useTables) {
		// The first table doubles as the main table. Example: ("a","b") gives mainTable "a" and
		// useTables ["a","b"]; an empty or null array gives a null main table.
		if (useTables != null && useTables.length > 0) {
			return __getConnection(routeKey, requestForReadOnly, useTables[0], useTables);
		} else {
			return __getConnection(routeKey, requestForReadOnly, null, useTables);
		}
	}

	@SdkInternal
	public static Connection __getConnection(String routeKey, boolean requestForReadOnly, String mainTable,
			String... useTables) {
		RequestContextInfo rc = RequestContextInfo.get();
		String accountId = rc.getAccountId();
		// Outside any begin this falls back to the thread's implicit context, so repeated calls
		// share one context instead of creating a new one each time.
		TXContext ctx = getCurrentOrCreateImplicitTXContext();

		// DBSystem.ensureInited runs unless the thread cache already holds a "dbSystemInit" entry;
		// this class never sets that entry itself.
		if (ThreadCache.get("dbSystemInit") == null) {
			DBSystem.ensureInited(accountId);
		}

		DelegateConnection con = ctx.getConnection(rc.getTenantId(), routeKey, accountId, requestForReadOnly,
				ThreadReadWriteContext.getCurrentSplittingReadWriteMode(), dsProvider, mainTable, useTables);
		try {
			// Inside a transaction each statement must not commit on its own, or a later rollback
			// would have nothing to undo. Outside one, the connection keeps whatever auto-commit
			// state the context returned.
			if (ctx.isInTX() && con.getAutoCommit()) {
				con.__setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
		return KSQLExtensionsRegister.handleDelegateConnectionAfterInit(con);
	}

	@SdkInternal
	public static Connection __getAloneConnection(String routeKey, boolean requestForReadOnly, String mainTable,
			String... useTables) {
		// A fresh NOT_SUPPORTED context is built for each call and never placed in tx_holder or
		// out_tx_holder, so the connection is kept apart from any running or implicit transaction.
		TXContext mockCTX = new TXContext(Propagation.NOT_SUPPORTED, null, MOCKALONE_TRANSACTION_TAG, true);
		RequestContextInfo rc = RequestContextInfo.get();
		String accountId = rc.getAccountId();
		try {
			return KSQLExtensionsRegister.handleDelegateConnectionAfterInit(mockCTX.getConnection(rc.getTenantId(), routeKey,
					accountId, requestForReadOnly, ThreadReadWriteContext.getCurrentSplittingReadWriteMode(),
					dsProvider, mainTable, useTables));
		} finally {
			// Done in finally so the context is registered for closing by checkLeak even when
			// obtaining the connection throws.
			mockalone_tx_holder.get().add(mockCTX);
		}
	}

	/**
	 * 获取当前事务上下文, 不存在时获取或创建线程的隐式事务上下文.
	 * 
	 * @return 事务上下文
	 */
	private static TXContext getCurrentOrCreateImplicitTXContext() {
		// A declared transaction takes priority. The implicit context is created once per thread
		// and kept only in out_tx_holder, so inTX, getCtx and the propagation checks never see it.
		TXContext ctx = tx_holder.get();
		if (ctx == null) {
			ctx = out_tx_holder.get();
			if (ctx == null) {
				ctx = new TXContext(Propagation.NOT_SUPPORTED, null, IMPLICIT_TRANSACTION_TAG, true);
				out_tx_holder.set(ctx);
			}
		}
		return ctx;
	}

	@SdkInternal
	public static boolean __canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId,
			String... useTables) {
		// With splitting read disabled this answers false without creating the implicit context.
		if (SplittingReadConfig.isSplittingReadEnable()) {
			return getCurrentOrCreateImplicitTXContext().canQueryOnReadOnlyDB(tenantId, routeKey, accountId, dsProvider,
					useTables);
		}
		return false;
	}

	@SdkInternal
	public static void __setRouteForceMaster(String routeKey) {
		String rw_routeKey;
		// The route key recorded is the one taken from the connection's DB config, which can
		// differ from the requested string; the connection is closed by the try block once the key
		// has been stored.
		try (DelegateConnection con = (DelegateConnection) __getConnectionSkipWriteArchiveCheck(routeKey, false);) {
			rw_routeKey = con.getDBConfig().getRouteKey();
			TX.getCurrentOrCreateImplicitTXContext().setRouteForceMaster(rw_routeKey);
		} catch (SQLException e) {
			throw SecureExceptionUtil.wrapSQLException(e);
		}
	}

	/**
	 * 开始事务
	 * <p>
	 * 此方法可设为内部，请使用beginRequired替代
	 */
	@Deprecated
	@SdkInternal
	public static void begin() {
		beginRequired();
	}

	/**
	 * 开始新事务
	 * <p>
	 * 此方法可设为内部，请使用requiresNew替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginNew() {
		return beginNew(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始新事务
	 * <p>
	 * 此方法可设为内部，请使用requiresNew替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginNew(String tag) {
		return declareBegin(Propagation.REQUIRES_NEW, tag);
	}

	/**
	 * 开始新事务
	 */
	@SdkInternal
	public static TXHandle requiresNew() {
		return requiresNew(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始新事务
	 */
	public static TXHandle requiresNew(String tag) {
		return declareBegin(Propagation.REQUIRES_NEW, tag);
	}

	/**
	 * 开始事务
	 * <p>
	 * 此方法可设为内部，请使用required替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginRequired() {
		return beginRequired(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始事务
	 * <p>
	 * 此方法可设为内部，请使用required替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginRequired(String tag) {
		return declareBegin(Propagation.REQUIRED, tag);
	}

	/**
	 * 开始事务
	 */
	@SdkInternal
	public static TXHandle required() {
		return required(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始事务
	 */
	public static TXHandle required(String tag) {
		return declareBegin(Propagation.REQUIRED, tag);
	}

	/**
	 * 开始没有事务要求
	 * <p>
	 * 此方法可设为内部，请使用notSupported替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginNotSupported() {
		return beginNotSupported(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始没有事务要求
	 * <p>
	 * 此方法可设为内部，请使用notSupported替代
	 */
	@Deprecated
	@SdkInternal
	public static TXHandle beginNotSupported(String tag) {
		return declareBegin(Propagation.NOT_SUPPORTED, tag);
	}

	/**
	 * 开始没有事务要求
	 */
	@SdkInternal
	public static TXHandle notSupported() {
		return notSupported(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始没有事务要求
	 */
	public static TXHandle notSupported(String tag) {
		return declareBegin(Propagation.NOT_SUPPORTED, tag);
	}

	/**
	 * 开始嵌套事务
	 */
	@SdkInternal
	public static TXHandle nested() {
		return nested(NONAME_TRANSACTION_TAG);
	}

	/**
	 * 开始嵌套事务
	 */
	public static TXHandle nested(String tag) {
		return declareBegin(Propagation.NESTED, tag);
	}

	/**
	 * 声明事务
	 * 
	 * @param propagation 事务传播方式
	 * @param tag 标识
	 * @return 事务句柄
	 */
	private static TXHandle declareBegin(Propagation propagation, String tag) {
		// When XDB is configured as never supporting transactions, every propagation is downgraded
		// to NOT_SUPPORTED before the joining rules below are applied.
		Propagation effectivePropagation = propagation;
		if (effectivePropagation != Propagation.NOT_SUPPORTED) {
			// XDB配置为始终不支持事务时, 降为NOT_SUPPORTED
			if (XDBExternal.isNotSupportedAlways()) {
				effectivePropagation = Propagation.NOT_SUPPORTED;
			}
		}

		// This check runs only when the db.check_cross_trans setting is true and
		// __setCrossCallerHasTransaction marked this thread. It applies to REQUIRED alone, so
		// REQUIRES_NEW and NESTED are still allowed in that case.
		if (checkCrossTrans && effectivePropagation == Propagation.REQUIRED && __isCrossCallerHasTransaction()) {
			// 跨微服务节点的调用方已存在事务时, 不允许开启REQUIRED事务
			throw new CrossMicroServiceNodeTransactionException();
		}

		TXContext parent = tx_holder.get();
		if (parent != null) {
			// REQUIRED or SUPPORTS joins any parent that is not NOT_SUPPORTED, and NOT_SUPPORTED
			// joins a NOT_SUPPORTED parent. Every other combination, including REQUIRES_NEW and
			// NESTED, falls through and creates a child context. Example: REQUIRED inside REQUIRED
			// returns a new handle on the same context with its count raised by one, while
			// REQUIRED inside NOT_SUPPORTED pushes a new context.
			if (effectivePropagation == Propagation.REQUIRED || effectivePropagation == Propagation.SUPPORTS) {
				if (parent.propagation() != Propagation.NOT_SUPPORTED) {
					// 参与已存在事务
					parent.incRefCount(tag);
					return new TXHandle(parent);
				}
			} else if (effectivePropagation == Propagation.NOT_SUPPORTED) {
				if (parent.propagation() == Propagation.NOT_SUPPORTED) {
					// 参与已存在事务
					parent.incRefCount(tag);
					return new TXHandle(parent);
				}
			}
		}

		// The new context is current from here until doEnd restores its parent, which is why the
		// addCommitListener calls below attach to tc.
		TXContext tc = new TXContext(effectivePropagation, parent, tag, false);
		tx_holder.set(tc);

		// Only REQUIRES_NEW contexts notify the distributed transaction handler. The listener maps
		// preCommit to onTXCommit, calls onTXRollbacked only after a rollback, and always calls
		// onEnded.
		if (tc.propagation() == Propagation.REQUIRES_NEW) {
			// 通知分布式事务处理器事务开始.
			DtxHandlerFactory dtxhFactory = DtxHandlerFactory.get();
			if (dtxhFactory != null) {
				DtxHandler dtxh = dtxhFactory.getDtxHandler();
				if (dtxh != null) {
					dtxh.onTXBegin();
					// 添加监听器, 在提交及结束时通知分布式事务处理器.
					addCommitListener(new CommitListener() {

						@Override
						public void preCommit() {
							dtxh.onTXCommit();
						}

						@Override
						public void onEnded(boolean rollbacked) {
							try {
								if (rollbacked) {
									dtxh.onTXRollbacked();
								}
							} finally {
								dtxh.onEnded();
							}
						}
					});
				}
			}
		}
		// The XDB hooks fire only for the context that getTransRoot reports as the root of the
		// chain. The hook is initialized once, with a supplier that reports the current TM root
		// id, or -1 when the thread has no context.
		if (tc == tc.getTransRoot() && DB.isXDBEnable()) {
			// 初始化
			if (!XDBTransactionHook.isInited()) {
				XDBTransactionHook.init(() -> {
					TXContext tx = TX.__getTXContext();
					if (tx != null) {
						return tx.__peekTMRoot().id();
					} else {
						return -1L;
					}
				});
			}
			// fire on begin.
			XDBTransactionHook.fireOnBegin();
			// on end.
			addCommitListener(new CommitListener() {

				@Override
				public void onCommitted() {
					XDBTransactionHook.fireOnBeforeEnd(false);
				}

				@Override
				public void onRollbacked() {
					XDBTransactionHook.fireOnBeforeEnd(true);
				}

				@Override
				public void onEnded(boolean rollbacked) {
					XDBTransactionHook.fireOnAfterEnd(rollbacked);
				}
			});
		}

		return new TXHandle(tc);
	}

	@SdkInternal
	public static TXHandle __getTransRootTXHandle() {
		return getCtx().getTransRoot().getHandle();
	}

	/**
	 * 标记回滚当前事务
	 * <p>
	 * 此方法可设为内部，请使用TXHandle.markRollback替代
	 */
	@Deprecated
	@SdkInternal
	public static void markRollback() {
		doMarkRollback();
	}

	@SdkInternal
	static void doMarkRollback() {
		// Does nothing when no transaction was declared; the implicit context is never marked.
		TXContext cur = tx_holder.get();
		if (cur != null) {
			cur.setRollback(true);
		}
	}

	/**
	 * 结束事务
	 * <p>
	 * 此方法可设为内部，请使用TXHandle结合tryclose语义替代
	 */
	@Deprecated
	@SdkInternal
	public static void end() {
		doEnd();
	}

	@SdkInternal
	static void doEnd() {
		TXContext cur = getCtx();
		// A null result leaves the thread's current context unchanged. Otherwise the parent is
		// restored, or the holder is cleared at the top of the chain, before any error from end is
		// rethrown, so the thread never keeps an ended context. onEnded runs only when end
		// reported no error.
		Pair<TXContext, RuntimeException> ret = cur.end();
		if (ret != null) {
			TXContext parent = ret.getKey();
			if (parent == null) {
				tx_holder.remove();
			} else {
				tx_holder.set(parent);
			}
			if (ret.getValue() != null) {
				throw ret.getValue();
			}
			cur.onEnded();
		}
	}

	@SdkInternal
	public static boolean inTX() {
		// True only for a declared context whose propagation is not NOT_SUPPORTED; the implicit
		// context counts as no transaction.
		return getPropagation() != Propagation.NOT_SUPPORTED;
	}

	public static Propagation getPropagation() {
		TXContext cur = tx_holder.get();
		return cur == null ? Propagation.NOT_SUPPORTED : cur.propagation();
	}

	@SdkInternal
	static TXContext getCtx() {
		TXContext cur = tx_holder.get();
		if (cur == null) {
			// Fails fast for callers such as doEnd, addCommitListener and getStat, which need a
			// declared transaction.
			throw new IllegalStateException("No transaction exists(ensure call begin before).");
		}
		return cur;
	}

	/**
	 * 获取当前事务上下文, 不存在时返回线程的隐式事务上下文.
	 * 
	 * @return 事务上下文, 可能为null
	 */
	@SdkInternal
	public static TXContext __getTXContext() {
		TXContext cur = tx_holder.get();
		if (cur == null) {
			cur = out_tx_holder.get();
		}
		return cur;
	}

	/**
	 * 检查是否有事务未结束. 有则结束这些事务, 并报错提示.
	 */
	@SdkInternal
	public static void checkLeak() {
		checkLeak(getResponseException());
	}

	@SdkInternal
	public static void __checkMultiDBWrited() {
		getCtx().checkMultiDBWrited();
	}

	@SdkInternal
	public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
		TXContext.setIgnoreCheckThreadGetMaxConnectionCount(b);
	}

	private static void checkLeak(Throwable throwException) {
		// Alone contexts are closed first. Then the current context is ended again and again until
		// the holder is empty; implicit contexts are ended but not counted. Example: two unended
		// REQUIRES_NEW contexts give count 2, and both descriptions appear in the message.
		mockalone_tx_holder.get().close();
		TXContext cur = tx_holder.get();
		if (cur != null) {
			List<String> txStacks = new LinkedList<>();
			int count = 0;

			while (cur != null) {
				if (!cur.isImplicitTX()) {
					++count;
					txStacks.add(cur.toString());
				}
				doEnd();
				cur = tx_holder.get();
			}
			tx_holder.remove();
			if (count > 0) {
				String msg = Resources.get("bos-dbengine", "TX_0", "检测到事务未end ") + count
						+ Resources.get("bos-dbengine", "TX_1", "次:\r\n") + txStacks;
				if (throwException == null) {
					throw new KDException(BosErrorCode.transactionLeak, msg);
				} else {
					// The reflection wrapper is unwrapped so the real failure becomes the cause of
					// the leak error.
					if (throwException instanceof InvocationTargetException) {
						throwException = ((InvocationTargetException) throwException).getTargetException();
					}
					throw new KDException(throwException, BosErrorCode.transactionLeak, msg);
				}
			}
		}
	}

	/**
	 * 添加提交监听器.
	 * 
	 * @param cl 提交监听器
	 */
	public static void addCommitListener(CommitListener cl) {
		// Requires a declared transaction. The listener belongs to the current context, not
		// necessarily the root.
		getCtx().addCommitListener(cl);
	}

	/**
	 * 获取应答异常.
	 * 
	 * @return 异常
	 */
	@SdkInternal
	public static Throwable getResponseException() {
		return thException.get();
	}

	/**
	 * 设置应答异常.
	 * 
	 * @param responseException 异常
	 */
	@SdkInternal
	public static void setResponseException(Throwable responseException) {
		thException.set(responseException);
	}

	/**
	 * 获取事务统计信息.
	 * 
	 * @return 事务统计信息
	 */
	@SdkInternal
	public static TXStat getStat() {
		return getCtx().getStat();
	}

	/**
	 * 获取当前已写入的连接路由字符串.
	 * 
	 * @return 路由字符串, 无事务时为null
	 */
	@SdkInternal
	public static String getWrittenRouteKey() {
		TXContext cur = tx_holder.get();
		// Null outside a declared transaction; the implicit context is not consulted.
		return cur == null ? null : cur.getWrittenRouteKey();
	}

	@SdkInternal
	public static void __setCrossCallerHasTransaction(boolean b) {
		th_cross_caller_has_transaction.set(b);
	}

	@SdkInternal
	public static boolean __isCrossCallerHasTransaction() {
		Boolean b = th_cross_caller_has_transaction.get();
		// A value never set on this thread counts as false.
		return b != null && b.booleanValue();
	}

	private static final String CHECK_CROSS_TRANS = "db.check_cross_trans";

	/**
	 * Starts as false and is updated at runtime by the configuration observer in the static block.
	 */
	private static boolean checkCrossTrans = false;
	
	private static final String[] empty_strings = new String[] {};

	static {
		// The current field value, false, is passed as the default, and the callback overwrites
		// the field whenever the configured value changes.
		ConfigurationUtil.observeBoolean(CHECK_CROSS_TRANS, checkCrossTrans,
				(value) -> TX.checkCrossTrans = (Boolean) value);
	}

}
