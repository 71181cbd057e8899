/*
 * Supplies one shared instance whose observer executor hands every command to the main looper.
 */
package threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Responses are delivered on the main thread.
 */
public final class ExecutorProvider {
    private static final ExecutorProvider instance = new ExecutorProvider();

    private ExecutorProvider() {
    }

    public static ExecutorProvider getInstance() {
        return instance;
    }

    public Executor getObserverExecutor() {
        // Posting only queues the command, so execute returns at once and commands run later in
        // post order.
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }
}
