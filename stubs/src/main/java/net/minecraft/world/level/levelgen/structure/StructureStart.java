// Stand-in for Minecraft's placed structure start: its structure, chunk and bounding box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final BoundingBox boundingBox;

    public StructureStart(Structure structure, ChunkPos chunkPos, BoundingBox boundingBox) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.boundingBox = boundingBox;
    }

    /**
     * Valid here whenever a box was given; Minecraft's start is valid only when it has pieces.
     */
    public boolean m_73603_() {
        return boundingBox != null;
    }

    public Structure m_226861_() {
        return structure;
    }

    public ChunkPos m_163625_() {
        return chunkPos;
    }

    public BoundingBox m_73601_() {
        return boundingBox;
    }
}
