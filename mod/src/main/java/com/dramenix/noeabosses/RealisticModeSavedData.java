/*
 * Holds Realistic Mode's enabled and progression flags plus a game-rule migration marker as one
 * named record, written to a CompoundTag under three fixed keys and read back by load. Instances
 * come from get, which hands load and the constructor to the level's data store, and the setters
 * call m_77762_ only when a value really changes.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Overworld-stored Realistic Mode settings. */
public final class RealisticModeSavedData extends SavedData {
    private static final String DATA_NAME = "noeabosses_realistic_mode";
    private boolean enabled;
    private boolean progression;
    /**
     * True only for instances built by load, so a caller can tell a record read from a tag from
     * one made fresh by the constructor.
     */
    private boolean wasLoaded;
    private boolean ruleMigrated;

    public boolean wasLoaded() {
        return wasLoaded;
    }

    public boolean ruleMigrated() {
        return ruleMigrated;
    }

    public void markRuleMigrated() {
        ruleMigrated = true;
        m_77762_();
    }

    /**
     * Any level can be passed, since the lookup always goes through the level reached from its
     * server.
     */
    public static RealisticModeSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(RealisticModeSavedData::load, RealisticModeSavedData::new, DATA_NAME);
    }

    public static RealisticModeSavedData load(CompoundTag tag) {
        RealisticModeSavedData data = new RealisticModeSavedData();
        data.wasLoaded = true;
        data.ruleMigrated = tag.m_128471_("GameRuleMigrated");
        data.enabled = tag.m_128471_("Enabled");
        data.progression = tag.m_128471_("Progression");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("GameRuleMigrated", ruleMigrated);
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("Progression", progression);
        return tag;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean progression() {
        return progression;
    }

    public void setProgression(boolean value) {
        if (progression != value) {
            progression = value;
            m_77762_();
        }
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            m_77762_();
        }
    }
}
