/*
 * Keeps one process-wide scheduled executor with a single thread, so background tasks run one at a
 * time in the order they fall due.
 */
package executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs the network module's background work (cache writes, delayed retries).
 */
public final class ExecutorHolder {
    private static final ExecutorHolder instance = new ExecutorHolder();
    private final ScheduledExecutorService background = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable, "network-background");
        // As a daemon, the thread does not hold the process open for tasks still waiting.
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorHolder() {
    }

    public static ExecutorHolder getInstance() {
        return instance;
    }

    public ScheduledExecutorService background() {
        return background;
    }
}
