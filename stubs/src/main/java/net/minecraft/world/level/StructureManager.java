// Stand-in for Minecraft's structure manager of a level: the structure starts its chunks hold.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Lists only valid starts the chunk holds itself; Minecraft also follows its structure references.
 */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    public List<StructureStart> m_220477_(ChunkPos pos, Predicate<Structure> predicate) {
        List<StructureStart> starts = new ArrayList<>();
        for (StructureStart start : level.m_6325_(pos.f_45578_, pos.f_45579_).m_6633_().values()) {
            if (start.m_73603_() && predicate.test(start.m_226861_())) starts.add(start);
        }
        return starts;
    }
}
