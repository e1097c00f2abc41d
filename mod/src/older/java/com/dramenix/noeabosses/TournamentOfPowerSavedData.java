/*
 * Per-world saved flags for the arena dimension: whether the current structure version has been
 * built and whether a stage repair is waiting to run. get loads the record named DATA_NAME or
 * creates an empty one, and the setters flag the data for saving when they change it.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class TournamentOfPowerSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_tournament_of_power";
    /**
     * A stored BuiltVersion below this counts as unbuilt, so raising it makes existing worlds
     * rebuild the arena on the next travel.
     */
    private static final int STRUCTURE_VERSION = 1;

    private int builtVersion;
    private boolean stageRepairPending;

    public static TournamentOfPowerSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                TournamentOfPowerSavedData::load,
                TournamentOfPowerSavedData::new,
                DATA_NAME
        );
    }

    private static TournamentOfPowerSavedData load(CompoundTag tag) {
        TournamentOfPowerSavedData data = new TournamentOfPowerSavedData();
        // Missing keys read as 0 and false, so a new record means unbuilt with no repair pending.
        data.builtVersion = tag.m_128451_("BuiltVersion");
        data.stageRepairPending = tag.m_128471_("StageRepairPending");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("BuiltVersion", builtVersion);
        tag.m_128379_("StageRepairPending", stageRepairPending);
        return tag;
    }

    public boolean isBuilt() {
        return builtVersion >= STRUCTURE_VERSION;
    }

    public void markBuilt() {
        builtVersion = STRUCTURE_VERSION;
        m_77762_();
    }

    public boolean isStageRepairPending() {
        return stageRepairPending;
    }

    public void setStageRepairPending(boolean pending) {
        // Unchanged values return early, so repeated calls do not flag the data for saving.
        if (stageRepairPending == pending) {
            return;
        }
        stageRepairPending = pending;
        m_77762_();
    }
}
