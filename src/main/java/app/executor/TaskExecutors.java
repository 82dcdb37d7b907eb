package app.executor;

import concurrent.TaskExecutorBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executor pool for individual tasks.
 */
public final class TaskExecutors extends TaskExecutorBase {


    public final Object lock;
    /** Kind 1's disk I/O pool; null for any other kind. */
    public ExecutorService diskIo;
    public static volatile TaskExecutors shared;

    /**
     * Kind 1 locks on a plain Object. Any other kind locks on a nested kind-1 instance, so nesting
     * stops at one level.
     */
    public TaskExecutors(int kind) {
        super(4);
        switch (kind) {
            case 1:
                lock = new Object();
                diskIo = Executors.newFixedThreadPool(4, new NamedThreadFactory());
                return;
            default:
                // Delegates to a nested instance of kind 1.
                lock = new TaskExecutors(1);
                return;
        }
    }

}
