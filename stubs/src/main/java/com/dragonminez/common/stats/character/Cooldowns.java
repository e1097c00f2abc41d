// Stand-in for the host mod's named cooldowns: remaining ticks by name, saved to NBT
package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Cooldowns {
    private final Map<String, Integer> cooldowns = new LinkedHashMap<>();

    public void addCooldown(String name, int ticks) {
        this.cooldowns.put(name, ticks);
    }

    public void setCooldown(String name, int ticks) {
        if (ticks <= 0) this.cooldowns.remove(name);
        else this.cooldowns.put(name, ticks);
    }

    public void removeCooldown(String name) {
        this.cooldowns.remove(name);
    }

    public boolean hasCooldown(String name) {
        return this.cooldowns.getOrDefault(name, 0) > 0;
    }

    public void tick() {
        this.cooldowns.replaceAll((name, ticks) -> ticks - 1);
        this.cooldowns.values().removeIf(ticks -> ticks <= 0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        this.cooldowns.forEach(tag::m_128405_);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.cooldowns.clear();
        for (String name : tag.m_128431_()) this.cooldowns.put(name, tag.m_128451_(name));
    }
}
