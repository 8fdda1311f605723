/*
 * Eagerly built singleton holding one single-thread ExecutorService, so tasks given to getExecutor
 * run one at a time, in submission order, on the same worker.
 */
package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleThreadExecutor {
    private static SingleThreadExecutor INSTANCE = new SingleThreadExecutor();

    private SingleThreadExecutor() {}

    public static SingleThreadExecutor getInstance() {
        return INSTANCE;
    }

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public ExecutorService getExecutor() {
        return executor;
    }

}
