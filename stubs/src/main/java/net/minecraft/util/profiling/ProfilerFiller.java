// Stand-in for Minecraft's ProfilerFiller (not served): the game's timing profiler (nothing is timed).
package net.minecraft.util.profiling;

public interface ProfilerFiller {}
