/*
 * Lazily created, process-wide pool of four fixed worker threads with an unbounded queue; tasks
 * wait in the queue while all four are busy, and remove can take back one that hasn't started.
 */
package com.torrerio.services;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 执行下载任务的线程池（单例）。池中线程为守护线程，不阻止程序退出。
 */
public class ThreadPool {

    private static final int POOL_SIZE = 4;
    private static ThreadPool sInstance;

    /**
     * Core and maximum size are both 4, so the pool never grows; with an unbounded queue, execute
     * doesn't turn tasks away while the pool is running.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "ThreadPool");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private ThreadPool() {
    }

    /**
     * Synchronized so two threads can't each create their own instance.
     */
    public static synchronized ThreadPool getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPool();
        }
        return sInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }

    /**
     * 从等待队列中移除尚未开始的任务。
     */
    public void remove(Runnable task) {
        mExecutor.remove(task);
    }
}
