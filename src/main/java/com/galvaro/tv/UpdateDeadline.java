/*
 * Schedules one delayed task per request on a single daemon thread. At the deadline it runs the
 * finisher directly, then hands the close action to a separate pool so a slow disconnect cannot
 * hold up the scheduler.
 */
package com.galvaro.tv;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class UpdateDeadline implements AutoCloseable {
    private final ScheduledThreadPoolExecutor scheduler;
    private final ThreadPoolExecutor cleanups;

    UpdateDeadline() {
        scheduler = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "tv-update-deadline");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled watchdogs leave the queue at once instead of waiting out their delay.
        scheduler.setRemoveOnCancelPolicy(true);
        // Like the fetch pool, this has no queue and at most two threads; a rejected cleanup is
        // dropped in schedule.
        cleanups = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS,
                new SynchronousQueue<>(), task -> {
                    Thread thread = new Thread(task, "tv-update-cleanup");
                    thread.setDaemon(true);
                    return thread;
                });
    }

    /** Fires the state finisher on time; the scheduler only queues socket cleanup. */
    ScheduledFuture<?> schedule(Runnable finish, Runnable close, int delayMs) {
        return scheduler.schedule(() -> {
            finish.run();
            try {
                cleanups.execute(close);
            } catch (RejectedExecutionException ignored) {}
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // shutdownNow drops pending deadlines and interrupts running tasks.
        scheduler.shutdownNow();
        cleanups.shutdownNow();
    }
}
