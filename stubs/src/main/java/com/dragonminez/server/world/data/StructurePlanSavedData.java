// Stand-in for the host mod's structure plans: reserved structure positions by name, kept in the level's saved data
package com.dragonminez.server.world.data;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

public class StructurePlanSavedData extends SavedData {
    private static final String NAME = "dragonminez_structure_plans";
    private final Map<String, ChunkPos> positions = new LinkedHashMap<>();

    public static StructurePlanSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(StructurePlanSavedData::load, StructurePlanSavedData::new, NAME);
    }

    public Map<String, ChunkPos> getPositions() {
        return this.positions;
    }

    private static StructurePlanSavedData load(CompoundTag tag) {
        StructurePlanSavedData data = new StructurePlanSavedData();
        CompoundTag positions = tag.m_128469_("Positions");
        for (String name : positions.m_128431_()) data.positions.put(name, new ChunkPos(positions.m_128454_(name)));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag positions = new CompoundTag();
        this.positions.forEach((name, position) -> positions.m_128356_(name, position.m_45588_()));
        tag.m_128365_("Positions", positions);
        return tag;
    }
}
