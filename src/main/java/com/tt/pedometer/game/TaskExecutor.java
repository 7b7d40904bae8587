/*
 * Runs every task at once on a cached pool, which reuses idle threads and creates new ones when
 * all are busy, so tasks never wait behind one another.
 */
package com.tt.pedometer.game;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background pool for requests, time sync and provider work.
 */
public final class TaskExecutor {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private TaskExecutor() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
