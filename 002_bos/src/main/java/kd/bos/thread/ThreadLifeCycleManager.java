package kd.bos.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;

/**
 * Runs the work of platform threads between the listeners' start and end, and releases the thread's locals after.
 */
public class ThreadLifeCycleManager {
    private static final List<ThreadLifeCycleListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(ThreadLifeCycleListener listener) {
        LISTENERS.add(listener);
    }

    public static Runnable wrapRunnable(Runnable r) {
        return () -> {
            for (ThreadLifeCycleListener listener : LISTENERS) {
                listener.start();
            }
            try {
                r.run();
            } finally {
                for (ThreadLifeCycleListener listener : LISTENERS) {
                    listener.end();
                }
                ThreadLocals.release();
            }
        };
    }
}
