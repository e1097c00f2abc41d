// Stand-in for the host mod's technique loadout: unlocked techniques, equipped slots, selected slot, charge state filled while held, a form's loadout and the world boss revive, saved to NBT
package com.dragonminez.common.stats.techniques;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public class Techniques {
    public static final int SLOT_COUNT = 8;
    public static final int FORM_LOADOUT_SLOTS = 3;
    public static final String REVIVE_ID = "worldboss_revive";
    public static final float MAX_CHARGE_PERCENT = 175.0F;
    private static final float OVERCHARGE_PER_TICK = 1.875F;

    private final Map<String, TechniqueData> unlockedTechniques = new LinkedHashMap<>();
    private final String[] equippedSlots = new String[SLOT_COUNT];
    private int selectedSlot;
    private String chargingTechniqueId = "";
    private float techniqueChargePercent;
    private boolean techniqueCharging;
    private boolean techniqueChargeActive;
    private boolean formLoadoutActive;
    private final String[] formLoadoutBackup = new String[FORM_LOADOUT_SLOTS];
    private final List<String> formLoadoutGranted = new ArrayList<>();
    private String reviveDisplacedTechnique = "";

    public Techniques() {
        Arrays.fill(this.equippedSlots, "");
        Arrays.fill(this.formLoadoutBackup, "");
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

    public void equipTechnique(int slot, String techniqueId) {
        if (slot >= 0 && slot < SLOT_COUNT && this.unlockedTechniques.containsKey(techniqueId)) this.equippedSlots[slot] = techniqueId;
    }

    /** Equips the technique in the slot; where it already sat in another slot, that slot takes the one it replaces. */
    public void equipOrSwapTechnique(int slot, String techniqueId) {
        if (slot < 0 || slot >= SLOT_COUNT || !this.unlockedTechniques.containsKey(techniqueId)) return;
        for (int other = 0; other < SLOT_COUNT; other++) {
            if (other != slot && techniqueId.equals(this.equippedSlots[other])) this.equippedSlots[other] = this.equippedSlots[slot];
        }
        this.equippedSlots[slot] = techniqueId;
    }

    public void removeTechnique(String techniqueId) {
        this.unlockedTechniques.remove(techniqueId);
        for (int slot = 0; slot < SLOT_COUNT; slot++) if (techniqueId.equals(this.equippedSlots[slot])) this.equippedSlots[slot] = "";
        if (techniqueId.equals(this.chargingTechniqueId)) clearTechniqueCharge();
    }

    public int getSelectedSlot() {
        return this.selectedSlot;
    }

    public void selectSlot(int slot) {
        if (slot >= 0 && slot < SLOT_COUNT) this.selectedSlot = slot;
    }

    /** The charge of the technique in the selected slot, or of the plain ki blast where the slot is empty. */
    public void startTechniqueCharge(String techniqueId) {
        this.chargingTechniqueId = techniqueId;
        this.techniqueChargePercent = 0.0F;
        this.techniqueCharging = true;
        this.techniqueChargeActive = true;
    }

    /** While held, the charge fills to 100 percent over the cast time, then overcharges up to 175 percent. */
    public void tickTechniqueCharge(int castTicks) {
        if (!this.techniqueChargeActive) return;
        this.techniqueChargePercent = this.techniqueChargePercent < 100.0F
                ? Math.min(100.0F, this.techniqueChargePercent + 100.0F / castTicks)
                : Math.min(MAX_CHARGE_PERCENT, this.techniqueChargePercent + OVERCHARGE_PER_TICK);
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

    public void clearAllTechniques() {
        this.unlockedTechniques.clear();
        Arrays.fill(this.equippedSlots, "");
        Arrays.fill(this.formLoadoutBackup, "");
        this.formLoadoutGranted.clear();
        this.formLoadoutActive = false;
        this.reviveDisplacedTechnique = "";
        this.selectedSlot = 0;
        clearTechniqueCharge();
    }

    /** A form's techniques take the first slots while it lasts; the techniques they displace are kept to restore. */
    public boolean applyFormLoadout(String[] ids) {
        if (this.formLoadoutActive) return false;
        for (int slot = 0; slot < FORM_LOADOUT_SLOTS; slot++) this.formLoadoutBackup[slot] = this.equippedSlots[slot];
        for (int slot = 0; slot < Math.min(FORM_LOADOUT_SLOTS, ids.length); slot++) {
            TechniqueData technique = this.unlockedTechniques.containsKey(ids[slot]) ? null : PredefinedTechniques.copyOf(ids[slot]);
            if (technique != null) {
                unlockTechnique(technique);
                this.formLoadoutGranted.add(ids[slot]);
            }
            if (this.unlockedTechniques.containsKey(ids[slot])) this.equippedSlots[slot] = ids[slot];
        }
        this.formLoadoutActive = true;
        return true;
    }

    public boolean restoreFormLoadout() {
        if (!this.formLoadoutActive) return false;
        for (String granted : this.formLoadoutGranted) this.unlockedTechniques.remove(granted);
        this.formLoadoutGranted.clear();
        for (int slot = 0; slot < FORM_LOADOUT_SLOTS; slot++) {
            this.equippedSlots[slot] = this.unlockedTechniques.containsKey(this.formLoadoutBackup[slot]) ? this.formLoadoutBackup[slot] : "";
            this.formLoadoutBackup[slot] = "";
        }
        this.formLoadoutActive = false;
        return true;
    }

    /** The world boss revive takes a slot; the technique it displaces comes back when it is uninstalled. */
    public boolean installRevive(int slot) {
        if (slot < 0 || slot >= SLOT_COUNT || this.unlockedTechniques.containsKey(REVIVE_ID)) return false;
        ReviveTechniqueData revive = new ReviveTechniqueData();
        revive.setId(REVIVE_ID);
        revive.setName("Revive");
        unlockTechnique(revive);
        this.reviveDisplacedTechnique = this.equippedSlots[slot];
        this.equippedSlots[slot] = REVIVE_ID;
        return true;
    }

    public boolean uninstallRevive() {
        if (!this.unlockedTechniques.containsKey(REVIVE_ID)) return false;
        this.unlockedTechniques.remove(REVIVE_ID);
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (REVIVE_ID.equals(this.equippedSlots[slot])) this.equippedSlots[slot] = this.reviveDisplacedTechnique;
        }
        this.reviveDisplacedTechnique = "";
        return true;
    }

    public void copyFrom(Techniques other) {
        load(other.save());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag unlocked = new ListTag();
        for (TechniqueData technique : this.unlockedTechniques.values()) unlocked.add(technique.save());
        tag.m_128365_("UnlockedTechniques", unlocked);
        tag.m_128365_("EquippedSlots", slots(this.equippedSlots));
        tag.m_128405_("SelectedSlot", this.selectedSlot);
        tag.m_128359_("ChargingTechniqueId", this.chargingTechniqueId);
        tag.m_128350_("TechniqueChargePercent", this.techniqueChargePercent);
        tag.m_128379_("TechniqueCharging", this.techniqueCharging);
        tag.m_128379_("ChargeHolding", this.techniqueChargeActive);
        tag.m_128379_("FormLoadoutActive", this.formLoadoutActive);
        tag.m_128365_("FormLoadoutBackup", slots(this.formLoadoutBackup));
        ListTag granted = new ListTag();
        for (String id : this.formLoadoutGranted) granted.add(StringTag.m_129297_(id));
        tag.m_128365_("FormLoadoutGranted", granted);
        tag.m_128359_("ReviveDisplacedTechnique", this.reviveDisplacedTechnique);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.unlockedTechniques.clear();
        ListTag unlocked = tag.m_128437_("UnlockedTechniques", 10);
        for (int index = 0; index < unlocked.size(); index++) {
            TechniqueData technique = TechniqueData.fromTag(unlocked.m_128728_(index));
            if (technique != null) unlockTechnique(technique);
        }
        CompoundTag equipped = tag.m_128469_("EquippedSlots");
        for (int slot = 0; slot < SLOT_COUNT; slot++) this.equippedSlots[slot] = equipped.m_128461_("Slot" + slot);
        this.selectedSlot = tag.m_128451_("SelectedSlot");
        this.chargingTechniqueId = tag.m_128461_("ChargingTechniqueId");
        this.techniqueChargePercent = tag.m_128457_("TechniqueChargePercent");
        this.techniqueCharging = tag.m_128471_("TechniqueCharging");
        this.techniqueChargeActive = tag.m_128471_("ChargeHolding");
        this.formLoadoutActive = tag.m_128471_("FormLoadoutActive");
        CompoundTag backup = tag.m_128469_("FormLoadoutBackup");
        for (int slot = 0; slot < FORM_LOADOUT_SLOTS; slot++) this.formLoadoutBackup[slot] = backup.m_128461_("Slot" + slot);
        this.formLoadoutGranted.clear();
        ListTag granted = tag.m_128437_("FormLoadoutGranted", 8);
        for (int index = 0; index < granted.size(); index++) this.formLoadoutGranted.add(granted.m_128778_(index));
        this.reviveDisplacedTechnique = tag.m_128461_("ReviveDisplacedTechnique");
    }

    private static CompoundTag slots(String[] ids) {
        CompoundTag tag = new CompoundTag();
        for (int slot = 0; slot < ids.length; slot++) tag.m_128359_("Slot" + slot, ids[slot]);
        return tag;
    }
}
