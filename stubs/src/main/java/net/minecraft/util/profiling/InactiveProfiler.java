// Stand-in for Minecraft's InactiveProfiler (not served): the profiler that records nothing (what reloads are given).
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {}
}
