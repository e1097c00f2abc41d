// Stand-in for the host mod's timed player effects: remaining seconds by effect name, saved to NBT
package com.dragonminez.common.stats.character;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Effects {
    private final Map<String, Double> effects = new LinkedHashMap<>();

    public Map<String, Double> getEffects() {
        return this.effects;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        this.effects.forEach(tag::m_128347_);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.effects.clear();
        for (String name : tag.m_128431_()) this.effects.put(name, tag.m_128459_(name));
    }
}
