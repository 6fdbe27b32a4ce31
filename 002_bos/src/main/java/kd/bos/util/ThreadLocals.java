package kd.bos.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Creates thread locals and keeps them, so that a thread that ends a piece of work can release them all.
 */
public class ThreadLocals {
    private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();

    public static <T> ThreadLocal<T> create() {
        return register(new ThreadLocal<>());
    }

    public static <T> ThreadLocal<T> create(Supplier<? extends T> initial) {
        return register(ThreadLocal.withInitial(initial));
    }

    /**
     * Clears every created thread local of the current thread.
     */
    public static void release() {
        for (ThreadLocal<?> threadLocal : CREATED) {
            threadLocal.remove();
        }
    }

    private static <T> ThreadLocal<T> register(ThreadLocal<T> threadLocal) {
        CREATED.add(threadLocal);
        return threadLocal;
    }
}
