/*
 * Builds threads under one of two naming schemes fixed at construction: the no-argument
 * constructor numbers disk I/O threads from its own AtomicInteger, while the AtomicLong
 * constructor wraps each runnable in a ContinuationRunnable and numbers threads from the caller's
 * counter.
 */
package app.executor;

import crashcore.ContinuationRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class NamedThreadFactory implements ThreadFactory {

    // 0 names disk I/O threads, 1 names task continuation threads.
    public final int mode;
    /**
     * Its runtime type must match mode, AtomicInteger for 0 and AtomicLong otherwise, or
     * newThread's casts throw ClassCastException.
     */
    public final Number counter;

    public NamedThreadFactory() {
        mode = 0;
        counter = new AtomicInteger(0);
    }

    public NamedThreadFactory(AtomicLong counter) {
        mode = 1;
        this.counter = counter;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (mode) {
            case 0:
                Thread thread = new Thread(runnable);
                // getAndIncrement names threads sequentially, so the first is "arch_disk_io_0".
                thread.setName("arch_disk_io_" + ((AtomicInteger) counter).getAndIncrement());
                return thread;
            // Any mode other than 0 lands here.
            default:
                Thread taskContinuation = Executors.defaultThreadFactory().newThread(new ContinuationRunnable(runnable));
                taskContinuation.setName("awaitEvenIfOnMainThread task continuation executor" + ((AtomicLong) counter).getAndIncrement());
                return taskContinuation;
        }
    }


}
