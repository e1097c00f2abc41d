/*
 * Stores, for the tournament level, whether the arena was built at the current structure version
 * and whether its stage needs repair. TournamentOfPowerEvents reads isBuilt to choose between
 * instant travel and a build, and polls isStageRepairPending every tick. markBuilt and
 * setStageRepairPending(false) both set the protection revision to 1, and every change marks the
 * data dirty so it is saved with the world.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-world state of the Tournament of Power arena build and stage repair. */
public final class TournamentOfPowerSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_tournament_of_power";
    /**
     * Raising this makes isBuilt false for arenas built at a lower version, so the next travel
     * starts a new build.
     */
    private static final int STRUCTURE_VERSION = 1;

    private int builtVersion;
    private boolean stageRepairPending;
    /** Repair revision applied to the built arena; a lower value triggers a stage repair. */
    private int protectionRevision;

    /**
     * Loads from the level's data storage under DATA_NAME, or creates an empty instance that reads
     * as not built.
     */
    public static TournamentOfPowerSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                TournamentOfPowerSavedData::load,
                TournamentOfPowerSavedData::new,
                DATA_NAME
        );
    }

    /**
     * Absent keys read as 0 and false, so a built save without ProtectionRevision reports a
     * pending stage repair.
     */
    private static TournamentOfPowerSavedData load(CompoundTag tag) {
        TournamentOfPowerSavedData data = new TournamentOfPowerSavedData();
        data.builtVersion = tag.m_128451_("BuiltVersion");
        data.stageRepairPending = tag.m_128471_("StageRepairPending");
        data.protectionRevision = tag.m_128451_("ProtectionRevision");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("BuiltVersion", builtVersion);
        tag.m_128379_("StageRepairPending", stageRepairPending);
        tag.m_128405_("ProtectionRevision", protectionRevision);
        return tag;
    }

    public boolean isBuilt() {
        return builtVersion >= STRUCTURE_VERSION;
    }

    public void markBuilt() {
        builtVersion = STRUCTURE_VERSION;
        protectionRevision = 1;
        m_77762_();
    }

    public boolean isStageRepairPending() {
        return stageRepairPending
                || (isBuilt()
                && protectionRevision < 1);
    }

    public void setStageRepairPending(boolean pending) {
        if (!pending) {
            protectionRevision = 1;
        }
        stageRepairPending = pending;
        m_77762_();
    }

}
