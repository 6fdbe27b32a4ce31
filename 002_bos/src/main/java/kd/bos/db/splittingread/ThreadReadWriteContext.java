/*
 * Keeps a per-thread stack of read-write modes. Each factory call pushes a new context onto a
 * ThreadLocal with the previous one as its parent, and close pops back to that parent, so contexts
 * must be closed in reverse order, as try-with-resources does. Readers call
 * getCurrentSplittingReadWriteMode, which also honours the database-level switch.
 */
package kd.bos.db.splittingread;

import kd.bos.db.DB;
import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkInternal;

public class ThreadReadWriteContext implements AutoCloseable {
    private static final ThreadLocal<ThreadReadWriteContext> thCtx = ThreadLocals.create();

    private final ThreadReadWriteContext parent;

    private SplittingReadWriteMode mode;

    /**
     * create splitting read
     * 
     * @return
     */
    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext createRead() {
        return new ThreadReadWriteContext(SplittingReadWriteMode.read, thCtx.get());
    }

    /**
     * create to write.
     * 
     * @return
     */
    public static ThreadReadWriteContext createWrite() {
        return new ThreadReadWriteContext(SplittingReadWriteMode.write, thCtx.get());
    }

    /**
     * create auto read write
     * 
     * @return
     */
    @Deprecated
    @SdkInternal
    public static ThreadReadWriteContext createAutoReadWrite() {
        return new ThreadReadWriteContext(SplittingReadWriteMode.auto, thCtx.get());
    }

    /**
     * create splitting read,limited by whiteList
     * 
     * @see #createWrite()
     * @param key
     * @return
     */
    public static ThreadReadWriteContext createRead(String key) {
        // A key missing from the whitelist, or a null key, yields a write context, so callers
        // still get a context to close.
        if (!SplittingReadConfig.isEnableReadWrite(key)) {
            return createWrite();
        }
        return new ThreadReadWriteContext(SplittingReadWriteMode.read, thCtx.get());
    }

    /**
     * create auto mode read&write,1.run on write if some write op occur. 2.like read,not all write op will change to write.limited by
     * whiteList
     * 
     * @param key
     * @return
     */
    public static ThreadReadWriteContext createAutoReadWrite(String key) {
        if (!SplittingReadConfig.isEnableReadWrite(key)) {
            return createWrite();
        }
        return new ThreadReadWriteContext(SplittingReadWriteMode.auto, thCtx.get());
    }

    /**
     * 根据readWrite策略 在读从分离读写上下文中，临时表的使用策略
     * 
     * @return
     */
    public static boolean isAllowUseTempTable() {
        // 当前上下文是写模式，允许使用。 否则根据读写上下文策略来确定。
        SplittingReadWriteMode mode = getCurrentSplittingReadWriteMode();
        // Read and auto modes allow temp tables only under WRITE_FORCE, so READ_FORCE forbids them
        // in exactly those modes.
        if (mode == SplittingReadWriteMode.write) {
            return true;
        } else {
            return SplittingReadConfig
                .getTempTableInReadWriteContextStrategy() == SplittingReadConfig.TempTableInReadWriteContextStrategy.WRITE_FORCE;
        }
    }

    // 强制走写模式，只有在一个临时表方式内容，通过本方法来修改模式。
    public static void forceSetWriteMode() {
        // Changes only the innermost context; its parent keeps its mode, so the override ends when
        // this context is closed. With no context nothing happens, and the mode already counts as
        // write.
        ThreadReadWriteContext context = get();
        if (context != null && context.getMode() != SplittingReadWriteMode.write) {
            context.mode = SplittingReadWriteMode.write;
        }
    }

    public static SplittingReadWriteMode getCurrentSplittingReadWriteMode() {
        // With splitting disabled, or with no context on this thread, the mode is write regardless
        // of the context stack.
        if (!DB.isSplittingReadEnable())
            return SplittingReadWriteMode.write;
        final ThreadReadWriteContext ctx = thCtx.get();
        if (ctx != null) {
            return ctx.getMode();
        }
        return SplittingReadWriteMode.write;
    }

    public static ThreadReadWriteContext get() {
        return thCtx.get();
    }

    /**
     * The constructor installs the new context itself, so creating one without closing it leaves
     * it active on the thread.
     */
    private ThreadReadWriteContext(SplittingReadWriteMode mode, ThreadReadWriteContext parent) {
        this.mode = mode;
        this.parent = parent;
        thCtx.set(this);
    }

    public SplittingReadWriteMode getMode() {
        return mode;
    }

    @Override
    public void close() {
        // Restores the parent, which is null for an outermost context and so clears the thread's
        // mode.
        thCtx.set(parent);
    }
}
