// Stand-in for Minecraft's full chunk status: the levels of a loaded chunk, in order.
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING;

    public boolean m_287205_(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
