/*
 * Wraps one TXContext so callers can mark rollback, commit and end it, usually through
 * try-with-resources. close ends the context through TX.doEnd only if it is still the thread's
 * current one. Several handles can share one context when TX joins an existing transaction, and
 * the constructor registers the newest handle with that context.
 */
package kd.bos.db.tx;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.util.Pair;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 事务控制句柄
 */
@SdkPublic
public class TXHandle implements AutoCloseable {
	private static Log logger = LogFactory.getLog(TXHandle.class);

	private static final String AUDIT_TX_DURATION_NAME = "tx_duration";
	private TXContext tc;
	private Auditable audit_max_writted_duration;

	/**
	 * 获取当前事务句柄
	 * @return 当前事务句柄
	 */
	public static TXHandle get() {
		// Uses the current declared context or, failing that, the thread's implicit one.
		return TX.__getTXContext().getHandle();
	}

	/**
	 * 包内不对外的构造方法
	 * 
	 * @param tc TXContext
	 */
	TXHandle(TXContext tc) {
		this.tc = tc;
		// Registering here replaces any earlier handle on a joined context, so get() and
		// __getTransRootTXHandle return the latest one.
		tc.setHandle(this);
	}

	public TXHandle setRollback(boolean rollback) {
		if (rollback != tc.isRollback()) {
			tc.setRollback(rollback);
		}
		return this;
	}

	public boolean isRollback() {
		return tc.isRollback();
	}

	/**
	 * 标记事务回滚
	 */
	public void markRollback() {
		setRollback(true);
	}

	/**
	 * 事务标识
	 * 
	 * @return 标记
	 */
	@SdkInternal
	public String getTag() {
		return tc.getTag();
	}

	/**
	 * 事务传播方式
	 * 
	 * @return 传播方式
	 */
	public Propagation getPropagation() {
		return tc.propagation();
	}

	/**
	 * 事务提交
	 */
	public void commit() {
		// An error from commitCurrent is rethrown before anything else, so the rollback flag is
		// cleared only after a successful commit.
		Pair<TXContext, RuntimeException> ret = tc.commitCurrent();
		if (ret.getValue() != null) {
			throw ret.getValue();
		}
		setRollback(false);
	}

	/**
	 * 事务清理，可使用close代替
	 */
	@Deprecated
	@SdkInternal
	public void end() {
		close();
	}

	/**
	 * 结束当前事务, 句柄与当前事务不一致时报错
	 */
	@Override
	public void close() {
		try {
			TXContext cur = TX.getCtx();
			// Closing handles out of order, for example an outer handle while an inner context is
			// still current, throws without ending anything; the audit timer is still closed in
			// finally.
			if (cur != this.tc) {
				IllegalStateException e = new IllegalStateException(Resources.get("bos-dbengine", "TXHandle_0",
						"事务结束不正确(期望=%1$s, 实际=%2$s)", new Object[] { this.tc, cur }));
				logger.error(e);
				throw e;
			}
			TX.doEnd();
		} finally {
			if (audit_max_writted_duration != null) {
				audit_max_writted_duration.close();
			}
			audit_max_writted_duration = null;
		}
	}

	/**
	 * 开始事务写时长的审计计时, 仅首次调用生效, 在句柄关闭时结束
	 */
	@SdkInternal
	public void __beginOfWrittedDuration() {
		// Only the first call starts the timer; it runs until close.
		if (audit_max_writted_duration == null) {
			audit_max_writted_duration = Audit.audit(AUDIT_TX_DURATION_NAME, this.tc);
		}
	}

	@SdkInternal
	@Override
	public String toString() {
		// The parent prints as "null" for a context at the top of the chain.
		return this.tc.toString() + " [PARENT]=" + this.tc.parent();
	}
}
