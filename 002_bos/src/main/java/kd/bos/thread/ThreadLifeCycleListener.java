package kd.bos.thread;

/**
 * Told when a platform thread starts and ends a piece of work.
 */
public interface ThreadLifeCycleListener {
    void start();

    void end();
}
