// Stand-in for the host mod's record of forms used before: form names by form group, saved to NBT
package com.dragonminez.common.stats.extras;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;

public class UsedForms {
    private final Map<String, Set<String>> groups = new LinkedHashMap<>();

    public void putForm(String group, String form) {
        this.groups.computeIfAbsent(group, ignored -> new LinkedHashSet<>()).add(form);
    }

    public Set<String> getFormGroup(String group) {
        return this.groups.getOrDefault(group, Set.of());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        this.groups.forEach((group, forms) -> tag.m_128359_(group, String.join(",", forms)));
        return tag;
    }

    public void load(CompoundTag tag) {
        this.groups.clear();
        for (String group : tag.m_128431_()) {
            for (String form : tag.m_128461_(group).split(",")) if (!form.isEmpty()) putForm(group, form);
        }
    }
}
