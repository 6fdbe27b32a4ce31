/*
 * Thread-local scope marker: create makes the new context current and close restores the prior
 * one, so nested try-with-resources blocks unwind in order.
 */
package kd.bos.db.sharding.tablerw;

import kd.bos.util.ThreadLocals;

public class DBAnyRWContext implements AutoCloseable {

	private static final ThreadLocal<DBAnyRWContext> th = ThreadLocals.create();

	/**
	 * Field initializers run before the constructor body, so this holds the context that was
	 * current before.
	 */
	private DBAnyRWContext parent = th.get();

	private DBAnyRWContext() {
		th.set(this);
	}

	@Override
	public void close() {
		th.set(parent);
	}

	public static DBAnyRWContext get() {
		return th.get();
	}

	public static DBAnyRWContext create() {
		return new DBAnyRWContext();
	}

}
