// Stand-in for Minecraft's InactiveProfiler (not the real class): the profiler that records nothing.
package net.minecraft.util.profiling;

public class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler f_18554_ = new InactiveProfiler();

    private InactiveProfiler() {
    }
}
