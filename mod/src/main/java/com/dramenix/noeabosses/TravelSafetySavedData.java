/*
 * Keeps one server-wide flag for off-world inventory protection, stored as level saved data and
 * read by the travel safety service. The flag starts true. Any level passed to get resolves
 * through its server to the same stored instance.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Level-backed state shared by every player.
 */
public final class TravelSafetySavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_travel_safety";
    private static final String OFF_WORLD_INVENTORY = "OffWorldInventory";

    private boolean offWorldInventory = true;

    /**
     * Looks the data up under DATA_NAME on the level held as overworld. It builds the data from
     * load when stored data exists and from the constructor otherwise.
     */
    public static TravelSafetySavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                TravelSafetySavedData::load,
                TravelSafetySavedData::new,
                DATA_NAME
        );
    }

    public static TravelSafetySavedData load(CompoundTag tag) {
        TravelSafetySavedData data = new TravelSafetySavedData();
        // A tag without the key keeps the default of true.
        if (tag.m_128441_(OFF_WORLD_INVENTORY)) {
            data.offWorldInventory = tag.m_128471_(OFF_WORLD_INVENTORY);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_(OFF_WORLD_INVENTORY, offWorldInventory);
        return tag;
    }

    public boolean offWorldInventory() {
        return offWorldInventory;
    }

    public void setOffWorldInventory(boolean enabled) {
        // Unchanged values return early, so only a real change reaches the m_77762_ call.
        if (offWorldInventory == enabled) return;
        offWorldInventory = enabled;
        m_77762_();
    }
}
