package kd.bos.ext.scmc.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in of the host platform's supply-chain thread pool: a fixed pool of daemon threads. */
public class SCMCThread {
    private static final SCMCThread DEFAULT = new SCMCThread();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "scmc-default");
        thread.setDaemon(true);
        return thread;
    });

    public static SCMCThread getDefault() {
        return DEFAULT;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
