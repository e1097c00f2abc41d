// Stand-in for the host mod's form masteries: mastery value per form group and form, saved to NBT
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class FormMasteries {
    private final Map<String, Map<String, Double>> masteries = new LinkedHashMap<>();

    public double getMastery(String group, String form) {
        return this.masteries.getOrDefault(group, Map.of()).getOrDefault(form, 0.0D);
    }

    public void setMastery(String group, String form, double value, double maxMastery) {
        this.masteries.computeIfAbsent(group, ignored -> new LinkedHashMap<>()).put(form, Math.min(value, maxMastery));
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        this.masteries.forEach((group, forms) -> {
            CompoundTag row = new CompoundTag();
            forms.forEach(row::m_128347_);
            tag.m_128365_(group, row);
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        this.masteries.clear();
        for (String group : tag.m_128431_()) {
            CompoundTag row = tag.m_128469_(group);
            for (String form : row.m_128431_()) setMastery(group, form, row.m_128459_(form), Double.MAX_VALUE);
        }
    }
}
