// Stand-in for Minecraft's BlockableEventLoop (not the real class): tasks queued from any thread, run on the loop's own thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R m_6681_(Runnable runnable);

    protected abstract boolean m_6362_(R task);

    protected abstract Thread m_6304_();

    public boolean m_18695_() {
        return Thread.currentThread() == m_6304_();
    }

    protected boolean m_5660_() {
        return !m_18695_();
    }

    /** Queues the task; it runs when the loop next works through its queue. */
    public void m_6937_(R task) {
        pendingRunnables.add(task);
    }

    @Override
    public void execute(Runnable task) {
        if (m_5660_()) m_6937_(m_6681_(task));
        else task.run();
    }

    /** Runs queued tasks in order until the queue is empty or the next task is not due yet. */
    public void m_18699_() {
        while (m_7245_()) {
            // keep going
        }
    }

    public boolean m_7245_() {
        R task = pendingRunnables.peek();
        if (task == null || !m_6362_(task)) return false;
        pendingRunnables.remove();
        m_6367_(task);
        return true;
    }

    protected void m_6367_(R task) {
        task.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
