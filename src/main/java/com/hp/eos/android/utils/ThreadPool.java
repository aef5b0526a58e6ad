/*
 * Runs tasks on one shared cached pool, which reuses idle threads and starts new ones when all are
 * busy, so a task never waits in a queue.
 */
package com.hp.eos.android.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The background pool for work that must not run on the caller's thread.
 */
public final class ThreadPool {
    private static final ExecutorService BACK = Executors.newCachedThreadPool();

    private ThreadPool() {
    }

    public static void executeBack(Runnable task) {
        BACK.execute(task);
    }
}
