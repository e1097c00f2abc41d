// Stand-in for the host mod's raid store: raids by id, kept in the overworld's saved data
package com.dragonminez.server.world.raid;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class RaidSavedData extends SavedData {
    private static final String NAME = "dragonminez_raids";
    private final Map<UUID, Raid> raids = new LinkedHashMap<>();

    public static RaidSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(RaidSavedData::load, RaidSavedData::new, NAME);
    }

    public void addRaid(Raid raid) {
        this.raids.put(raid.getRaidId(), raid);
        m_77762_();
    }

    public Raid getRaid(UUID id) {
        return this.raids.get(id);
    }

    public Collection<Raid> getRaids() {
        return this.raids.values();
    }

    private static RaidSavedData load(CompoundTag tag) {
        RaidSavedData data = new RaidSavedData();
        ListTag list = tag.m_128437_("Raids", 10);
        for (int index = 0; index < list.size(); index++) {
            Raid raid = Raid.load(list.m_128728_(index));
            data.raids.put(raid.getRaidId(), raid);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Raid raid : this.raids.values()) list.add(raid.save());
        tag.m_128365_("Raids", list);
        return tag;
    }
}
