/*
 * Runs submitted tasks on a single named daemon thread, queueing them in a ReplacingQueue. With a
 * core size of zero, the thread ends after one idle second, and a new one is created when the next
 * task arrives.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SyncExecutor extends ThreadPoolExecutor {

    public SyncExecutor(@NotNull String threadName) {
        // With zero core threads, ThreadPoolExecutor queues each task first and starts a worker
        // only when none is running, and the maximum of one means tasks never run in parallel.
        super(0, 1,
                1L, TimeUnit.SECONDS,
                new ReplacingQueue(), createThreadFactory(threadName));
    }

    @NotNull
    private static ThreadFactory createThreadFactory(@NotNull String threadName) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(@NotNull Runnable r) {
                final Thread th = Executors.defaultThreadFactory().newThread(r);
                th.setName(threadName);
                // A daemon thread does not keep the JVM alive when other threads finish.
                th.setDaemon(true);
                return th;
            }
        };
    }

}
