// Stand-in for Minecraft's chunk holder: the failure a chunk load can report.
package net.minecraft.server.level;

public class ChunkHolder {
    public interface ChunkLoadingFailure {
    }
}
