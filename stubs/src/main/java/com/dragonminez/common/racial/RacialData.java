// Stand-in for the host mod's racial data: a Majin's absorption slots (source entity and the stats it granted), saved to NBT
package com.dragonminez.common.racial;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class RacialData {
    public record AbsorptionSlot(UUID sourceId, Map<String, Integer> grantedStats) {
        public String bonusName() {
            return "MajinAbsorption_" + this.sourceId;
        }
    }

    private final List<AbsorptionSlot> absorptions = new ArrayList<>();

    public List<AbsorptionSlot> getAbsorptions() {
        return this.absorptions;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (AbsorptionSlot slot : this.absorptions) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Source", slot.sourceId());
            CompoundTag granted = new CompoundTag();
            slot.grantedStats().forEach(granted::m_128405_);
            row.m_128365_("Granted", granted);
            list.add(row);
        }
        tag.m_128365_("Absorptions", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.absorptions.clear();
        ListTag list = tag.m_128437_("Absorptions", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag row = list.m_128728_(index);
            Map<String, Integer> granted = new LinkedHashMap<>();
            CompoundTag grantedTag = row.m_128469_("Granted");
            for (String key : grantedTag.m_128431_()) granted.put(key, grantedTag.m_128451_(key));
            this.absorptions.add(new AbsorptionSlot(row.m_128342_("Source"), granted));
        }
    }
}
