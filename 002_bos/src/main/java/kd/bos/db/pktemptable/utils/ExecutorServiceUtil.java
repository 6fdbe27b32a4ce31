/*
 * Builds executors whose threads are daemon threads and whose runnable is wrapped in
 * PKTempTableRequestContextRunnable. It offers either a fixed-size pool with numbered thread names
 * or a single-thread scheduler under one fixed name.
 */
package kd.bos.db.pktemptable.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.pktemptable.service.PKTempTableRequestContextRunnable;

/**
 * 线程池工具类
 */
public class ExecutorServiceUtil {
    
    private ExecutorServiceUtil() {}
    
    /**
     * 创建固定大小线程池
     * 
     * @param threadSize   线程池大小
     * @param threadName   线程前缀
     * @return 守护线程组成的线程池
     */
    public static ExecutorService newFixExecutorService(int threadSize, String threadName) {
        return Executors.newFixedThreadPool(threadSize, new ThreadFactory() {

            // Shared by all threads of one pool, so numbering starts at 1 per pool: threadName
            // "pk" gives pkThread-1, pkThread-2 and so on.
            private AtomicInteger threadNumber = new AtomicInteger(0);
            
            @Override
            public Thread newThread(Runnable r) {
                // 包装以传递请求上下文
                r = new PKTempTableRequestContextRunnable(r);
                Thread t = new Thread(r);
                // Daemon threads do not keep the JVM from exiting, even while pool work is still
                // queued.
                t.setDaemon(true);
                t.setName(threadName + "Thread-" + threadNumber.incrementAndGet());
                return t;
            }
        });
    }

    /**
     * 创建单线程调度线程池
     * @param threadName 线程名
     * @return 单个守护线程的调度线程池
     */
    public static ScheduledExecutorService newSingleThreadScheduledExecutor(String threadName) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Runnable runnable = new PKTempTableRequestContextRunnable(r);
            Thread mainThread = new Thread(runnable);
            mainThread.setDaemon(true);
            // Every thread this factory makes gets the same bare name, with no counter.
            mainThread.setName(threadName);
            return mainThread;
        });
    }


}
