/*
 * Keeps two game-time tick values, the next spawn-check tick and the tick a visit ends, in one
 * saved-data record for the whole server. Callers fetch it through get, which loads the record
 * from NBT or creates an empty one. The three mutators mark the record dirty only when the stored
 * value actually changes, so repeated writes of the same tick don't schedule a save.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class DivineVisitorSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_divine_visitors";

    private long nextSpawnCheck;
    private long activeUntil;

    static DivineVisitorSavedData get(ServerLevel anyLevel) {
        // Resolving the overworld means every dimension shares one record instead of getting one
        // per level.
        ServerLevel overworld = anyLevel.getServer().overworld();
        return overworld.getDataStorage().computeIfAbsent(
                DivineVisitorSavedData::load,
                DivineVisitorSavedData::new,
                DATA_NAME);
    }

    static DivineVisitorSavedData load(CompoundTag tag) {
        DivineVisitorSavedData data = new DivineVisitorSavedData();
        data.nextSpawnCheck = tag.getLong("NextSpawnCheck");
        // getLong yields 0 for a missing key, so a new save starts with no active visit and a
        // check tick of 0.
        data.activeUntil = tag.getLong("ActiveUntil");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        tag.putLong("NextSpawnCheck", nextSpawnCheck);
        tag.putLong("ActiveUntil", activeUntil);
        return tag;
    }

    long getNextSpawnCheck() {
        return nextSpawnCheck;
    }

    long getActiveUntil() {
        return activeUntil;
    }

    boolean isVisitActive(long gameTime) {
        // The comparison is strict: with activeUntil 1200, tick 1199 counts as active and tick
        // 1200 does not.
        return activeUntil > gameTime;
    }

    void scheduleNextCheck(long gameTime) {
        if (nextSpawnCheck != gameTime) {
            nextSpawnCheck = gameTime;
            setDirty();
        }
    }

    /**
     * Takes the absolute end tick, not a duration.
     */
    void activateUntil(long gameTime) {
        if (activeUntil != gameTime) {
            activeUntil = gameTime;
            setDirty();
        }
    }

    void clearActiveVisit() {
        if (activeUntil != 0L) {
            activeUntil = 0L;
            setDirty();
        }
    }
}
