// Stand-in for the host mod's learned skill: name, level, maximum level and active flag, saved to NBT
package com.dragonminez.common.stats.skills;

import net.minecraft.nbt.CompoundTag;

public class Skill {
    private final String name;
    private int level;
    private int maxLevel;
    private boolean active;

    public Skill(String name, int level, int maxLevel) {
        this.name = name;
        this.level = level;
        this.maxLevel = maxLevel;
    }

    public String getName() {
        return this.name;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = Math.max(0, Math.min(level, this.maxLevel));
    }

    public int getMaxLevel() {
        return this.maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
        if (this.level > maxLevel) this.level = Math.max(0, maxLevel);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the skill's level reaches the form at this place of its tree, counted from 0. */
    public boolean isUnlockedAt(int level) {
        return this.level > level;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Level", this.level);
        tag.m_128405_("MaxLevel", this.maxLevel);
        tag.m_128379_("Active", this.active);
        return tag;
    }
}
