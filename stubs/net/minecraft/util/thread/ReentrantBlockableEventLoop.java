// Stand-in for Minecraft's ReentrantBlockableEventLoop (not the real class): an event loop whose tasks may queue more tasks.
package net.minecraft.util.thread;

public abstract class ReentrantBlockableEventLoop<R extends Runnable> extends BlockableEventLoop<R> {
    private int reentrantCount;

    protected ReentrantBlockableEventLoop(String name) {
        super(name);
    }

    @Override
    protected boolean m_5660_() {
        return reentrantCount != 0 || super.m_5660_();
    }

    @Override
    protected void m_6367_(R task) {
        reentrantCount++;
        try {
            super.m_6367_(task);
        } finally {
            reentrantCount--;
        }
    }
}
