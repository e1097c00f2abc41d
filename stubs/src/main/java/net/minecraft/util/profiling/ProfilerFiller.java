// Stand-in for Minecraft's ProfilerFiller: the profiler sections a tick enters; the stand-in records nothing
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
