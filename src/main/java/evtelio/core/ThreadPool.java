package evtelio.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one pool that servers, sessions and the scheduler run their work on.
 */
public class ThreadPool {

    private static final ThreadPool instance = new ThreadPool();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPool gI() {
        return instance;
    }

    public void runThread(Runnable task) {
        executor.execute(task);
    }
}
