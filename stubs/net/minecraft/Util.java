// Stand-in for Minecraft's Util (not the real class): the shared background executor (daemon threads).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * A plain fixed pool, unlike Minecraft, which uses a fork-join pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), task -> {
                Thread thread = new Thread(task, "Worker-Main-" + WORKER_COUNT.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            });

    private Util() {
    }

    public static ExecutorService m_183992_() {
        return BACKGROUND;
    }
}
