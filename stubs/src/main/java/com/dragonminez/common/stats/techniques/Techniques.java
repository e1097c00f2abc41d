// Stand-in for the host mod's technique loadout: unlocked techniques, equipped slots, selected slot and charge state, saved to NBT
package com.dragonminez.common.stats.techniques;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class Techniques {
    public static final int SLOT_COUNT = 8;

    private final Map<String, TechniqueData> unlockedTechniques = new LinkedHashMap<>();
    private final String[] equippedSlots = new String[SLOT_COUNT];
    private int selectedSlot;
    private String chargingTechniqueId = "";
    private float techniqueChargePercent;
    private boolean techniqueCharging;
    private boolean techniqueChargeActive;

    public Techniques() {
        Arrays.fill(this.equippedSlots, "");
    }

    public Map<String, TechniqueData> getUnlockedTechniques() {
        return this.unlockedTechniques;
    }

    public void unlockTechnique(TechniqueData technique) {
        this.unlockedTechniques.put(technique.getId(), technique);
    }

    public String[] getEquippedSlots() {
        return this.equippedSlots;
    }

    public int getSelectedSlot() {
        return this.selectedSlot;
    }

    public void selectSlot(int slot) {
        if (slot >= 0 && slot < SLOT_COUNT) this.selectedSlot = slot;
    }

    public String getChargingTechniqueId() {
        return this.chargingTechniqueId;
    }

    public float getTechniqueChargePercent() {
        return this.techniqueChargePercent;
    }

    public boolean isTechniqueCharging() {
        return this.techniqueCharging;
    }

    public boolean isTechniqueChargeActive() {
        return this.techniqueChargeActive;
    }

    public void clearTechniqueCharge() {
        this.chargingTechniqueId = "";
        this.techniqueChargePercent = 0.0F;
        this.techniqueCharging = false;
        this.techniqueChargeActive = false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag unlocked = new ListTag();
        for (TechniqueData technique : this.unlockedTechniques.values()) unlocked.add(technique.save());
        tag.m_128365_("Unlocked", unlocked);
        for (int slot = 0; slot < SLOT_COUNT; slot++) tag.m_128359_("Slot" + slot, this.equippedSlots[slot]);
        tag.m_128405_("SelectedSlot", this.selectedSlot);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.unlockedTechniques.clear();
        ListTag unlocked = tag.m_128437_("Unlocked", 10);
        for (int index = 0; index < unlocked.size(); index++) {
            TechniqueData technique = TechniqueData.fromTag(unlocked.m_128728_(index));
            if (technique != null) unlockTechnique(technique);
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) this.equippedSlots[slot] = tag.m_128461_("Slot" + slot);
        this.selectedSlot = tag.m_128451_("SelectedSlot");
    }
}
