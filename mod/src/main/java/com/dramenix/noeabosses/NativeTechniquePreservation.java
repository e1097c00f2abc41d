package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.EvasionAttackData;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.ReviveTechniqueData;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class NativeTechniquePreservation {
    private static final Set<String> TYPES = Set.of("KI", "STRIKE", "EVASION", "REVIVE");
    private static final Set<String> ROOT_KEYS = Set.of("SelectedSlot", "ChargingTechniqueId", "TechniqueChargePercent",
            "TechniqueCharging", "ChargeHolding", "EquippedSlots", "UnlockedTechniques", "FormLoadoutActive",
            "FormLoadoutBackup", "FormLoadoutGranted", "ReviveDisplacedTechnique");
    private static final Map<String, Map<String, Integer>> CODECS = codecs();

    private final CompoundTag source;
    private final Set<String> blocked = new HashSet<>();
    private final Set<Integer> slots = new HashSet<>();
    private boolean all;

    public NativeTechniquePreservation(CompoundTag tag) {
        this.source = tag.m_6426_();
        // NBT type ids: 1 byte, 3 int, 5 float, 8 string, 10 compound
        if (!listShape(tag, "UnlockedTechniques", 10)
                || !compoundShape(tag, "EquippedSlots")
                || !compoundShape(tag, "FormLoadoutBackup")
                || !listShape(tag, "FormLoadoutGranted", 8)
                || !typedIfPresent(tag, "ChargingTechniqueId", 8)
                || !typedIfPresent(tag, "ReviveDisplacedTechnique", 8)
                || !typedIfPresent(tag, "TechniqueCharging", 1)
                || !typedIfPresent(tag, "ChargeHolding", 1)
                || !typedIfPresent(tag, "FormLoadoutActive", 1)
                || !typedIfPresent(tag, "TechniqueChargePercent", 5)
                || (tag.m_128441_("TechniqueChargePercent") && !Float.isFinite(tag.m_128457_("TechniqueChargePercent")))
                || (tag.m_128441_("SelectedSlot")
                && (!tag.m_128425_("SelectedSlot", 3)
                || tag.m_128451_("SelectedSlot") < 0 || tag.m_128451_("SelectedSlot") >= 8))) {
            this.all = true;
            return;
        }

        Set<String> ids = new HashSet<>();
        for (Tag entry : tag.m_128437_("UnlockedTechniques", 10)) {
            CompoundTag row = (CompoundTag) entry;
            if (!row.m_128425_("Id", 8) || row.m_128461_("Id").isBlank()) {
                all = true;
                return;
            }
            String id = row.m_128461_("Id");
            if (!ids.add(id) || !readableRow(row)) {
                blocked.add(id);
            }
        }
        protectReferences();
    }

    private void protectReferences() {
        CompoundTag equipped = source.m_128469_("EquippedSlots");
        for (int slot = 0; slot < 8; slot++) {
            String key = "Slot" + slot;
            if (equipped.m_128441_(key) && !equipped.m_128425_(key, 8)) {
                all = true;
                return;
            }
            if (blocked.contains(equipped.m_128461_(key))) {
                slots.add(slot);
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            if (!typedIfPresent(source.m_128469_("FormLoadoutBackup"), "Slot" + slot, 8)) {
                all = true;
                return;
            }
        }
        if (!blocked.isEmpty() && source.m_128471_("FormLoadoutActive")) {
            all = true;
        }
        if (blocked.contains(source.m_128461_("ReviveDisplacedTechnique"))) {
            all = true;
        }
    }

    public static NativeTechniquePreservation forNativeLoad(CompoundTag tag) {
        NativeTechniquePreservation preservation = new NativeTechniquePreservation(tag);
        Map<String, String> conversions = new HashMap<>();
        if (!preservation.all) for (Tag entry : tag.m_128437_("UnlockedTechniques", 10)) {
            if (entry instanceof CompoundTag row && "KI".equals(row.m_128461_("TechClassType")) && PredefinedTechniques.EVASION_REGISTRY.containsKey(row.m_128461_("Id"))) {
                conversions.put(row.m_128461_("Id"), "EVASION");
            }
        }
        return preservation.retainConversionConflicts(conversions);
    }

    NativeTechniquePreservation retainConversionConflicts(Map<String, String> conversions) {
        if (!all) conversions.forEach((id, type) -> { if (blocksReplacement(id, type)) blocked.add(id); });
        protectReferences();
        return this;
    }

    public boolean blocksReplacement(String id, String targetType) {
        if (blocksId(id)) return true;
        Map<String, Integer> target = CODECS.get(targetType);
        if (target == null) return true;
        for (Tag entry : source.m_128437_("UnlockedTechniques", 10)) {
            if (entry instanceof CompoundTag row && id.equals(row.m_128461_("Id"))) {
                Map<String, Integer> original = CODECS.get(row.m_128461_("TechClassType"));
                for (String key : row.m_128431_()) {
                    if (!original.containsKey(key) && target.containsKey(key)) return true;
                }
            }
        }
        return false;
    }

    public boolean blocksReplacement(TechniqueData replacement) {
        return blocksReplacement(replacement.getId(), codecType(replacement));
    }

    private static String codecType(TechniqueData technique) {
        return technique instanceof KiAttackData ? "KI" : technique instanceof EvasionAttackData ? "EVASION"
                : technique instanceof ReviveTechniqueData ? "REVIVE" : technique instanceof StrikeAttackData ? "STRIKE" : "";
    }

    private static boolean compoundShape(CompoundTag tag, String key) {
        return !tag.m_128441_(key) || tag.m_128425_(key, 10);
    }

    private static boolean typedIfPresent(CompoundTag tag, String key, int type) {
        return !tag.m_128441_(key) || tag.m_128425_(key, type);
    }

    private static boolean listShape(CompoundTag tag, String key, int type) {
        if (!tag.m_128441_(key)) return true;
        Tag value = tag.m_128423_(key);
        return value instanceof ListTag list && (list.isEmpty() || list.m_7264_() == type);
    }

    private static boolean readableRow(CompoundTag row) {
        if (!row.m_128425_("TechClassType", 8) || !TYPES.contains(row.m_128461_("TechClassType"))) {
            return false;
        }
        for (Map.Entry<String, Integer> field : CODECS.get(row.m_128461_("TechClassType")).entrySet()) {
            if (!typedIfPresent(row, field.getKey(), field.getValue())) return false;
            if (row.m_128441_(field.getKey()) && field.getValue() == 5
                    && !Float.isFinite(row.m_128457_(field.getKey()))) return false;
            if (row.m_128441_(field.getKey()) && field.getValue() == 6
                    && !Double.isFinite(row.m_128459_(field.getKey()))) return false;
        }
        if ("REVIVE".equals(row.m_128461_("TechClassType"))
                && !"worldboss_revive".equals(row.m_128461_("Id"))) return false;
        if ("KI".equals(row.m_128461_("TechClassType"))) {
            if (!listShape(row, "AllowedRaces", 8)) return false;
            return enumShape(row, "KiType", KiAttackData.KiType.class) && enumShape(row, "Utility", KiAttackData.Utility.class)
                    && enumShape(row, "SecondaryEffectType", KiAttackData.SecondaryEffectType.class)
                    && enumShape(row, "AffectedStat", KiAttackData.AffectedStat.class);
        }
        return true;
    }

    private static Map<String, Map<String, Integer>> codecs() {
        Map<String, Map<String, Integer>> map = new HashMap<>();
        for (String type : TYPES) {
            Map<String, Integer> fields = new HashMap<>();
            fields(fields, 8, "TechClassType", "Id", "Name", "Author");
            fields(fields, 3, "Experience");
            if (!type.equals("REVIVE")) {
                fields(fields, 6, "BaseCost");
                fields(fields, 5, "TpCost", "DamageMultiplier");
                fields(fields, 3, "CastTime", "Cooldown", "CooldownLevel");
            }
            switch (type) {
                case "KI" -> {
                    fields(fields, 9, "AllowedRaces");
                    fields(fields, 8, "KiType", "Animation", "Utility", "SecondaryEffectType", "AffectedStat");
                    fields(fields, 3, "ColorInterior", "ColorExterior", "ColorOutline",
                            "ArmorPenetration", "ArmorPenLevel", "DamageLevel", "CastTimeLevel",
                            "SpeedLevel", "SizeLevel", "SecondaryDuration");
                    fields(fields, 5, "Speed", "Size", "SecondaryIntensity");
                }
                case "STRIKE" -> { fields(fields, 8, "AnimationId"); fields(fields, 3, "DamageLevel", "DurationTicks"); }
                case "EVASION" -> { fields(fields, 8, "AnimationId"); fields(fields, 3, "DurationTicks", "DurationLevel");
                    fields(fields, 1, "UseStrikePower"); }
            }
            map.put(type, Map.copyOf(fields));
        }
        return Map.copyOf(map);
    }

    private static void fields(Map<String, Integer> fields, int type, String... names) {
        for (String name : names) fields.put(name, type);
    }

    private static <E extends Enum<E>> boolean enumShape(CompoundTag tag, String key, Class<E> type) {
        if (!tag.m_128441_(key)) return true;
        if (!tag.m_128425_(key, 8)) return false;
        if (key.equals("AffectedStat") && tag.m_128461_(key).isEmpty()) return true;
        try { Enum.valueOf(type, tag.m_128461_(key)); return true; }
        catch (IllegalArgumentException unsupported) { return false; }
    }

    public NativeTechniquePreservation copy() {
        NativeTechniquePreservation copy = new NativeTechniquePreservation(source);
        copy.blocked.addAll(blocked);
        copy.protectReferences();
        copy.all = all;
        return copy;
    }

    public boolean blocksAll() { return all; }
    public boolean hasOpaque() { return all || !blocked.isEmpty(); }
    public boolean retainedId(String id) { return blocked.contains(id); }
    public boolean blocksId(String id) { return all || blocked.contains(id); }
    public boolean blocksSlot(int slot) { return all || slots.contains(slot); }

    public CompoundTag readable() {
        if (all) return new CompoundTag();
        CompoundTag readable = source.m_6426_();
        ListTag unlocked = new ListTag();
        for (Tag entry : source.m_128437_("UnlockedTechniques", 10)) {
            if (!blocked.contains(((CompoundTag) entry).m_128461_("Id"))) unlocked.add(entry.m_6426_());
        }
        readable.m_128365_("UnlockedTechniques", unlocked);
        CompoundTag equipped = readable.m_128469_("EquippedSlots");
        for (int slot : slots) equipped.m_128359_("Slot" + slot, "");
        if (blocked.contains(readable.m_128461_("ChargingTechniqueId"))) {
            readable.m_128359_("ChargingTechniqueId", "");
            readable.m_128379_("TechniqueCharging", false);
            readable.m_128379_("ChargeHolding", false);
            readable.m_128350_("TechniqueChargePercent", 0);
        }
        return readable;
    }

    public CompoundTag merge(CompoundTag saved) {
        if (all) return source.m_6426_();
        CompoundTag merged = saved.m_6426_();
        extras(source, merged, ROOT_KEYS);

        Map<String, CompoundTag> current = new LinkedHashMap<>();
        for (Tag entry : merged.m_128437_("UnlockedTechniques", 10)) {
            CompoundTag row = (CompoundTag) entry;
            if (!blocked.contains(row.m_128461_("Id"))) current.put(row.m_128461_("Id"), row.m_6426_());
        }
        ListTag rows = new ListTag();
        for (Tag entry : source.m_128437_("UnlockedTechniques", 10)) {
            CompoundTag original = (CompoundTag) entry;
            String id = original.m_128461_("Id");
            if (blocked.contains(id)) { rows.add(original.m_6426_()); continue; }
            CompoundTag row = current.remove(id);
            if (row != null) { extras(original, row, CODECS.get(original.m_128461_("TechClassType")).keySet()); rows.add(row); }
        }
        current.values().forEach(rows::add);
        merged.m_128365_("UnlockedTechniques", rows);

        CompoundTag equipped = merged.m_128469_("EquippedSlots");
        extras(source.m_128469_("EquippedSlots"), equipped, slotKeys(8));
        for (int slot : slots) equipped.m_128365_("Slot" + slot, source.m_128469_("EquippedSlots").m_128423_("Slot" + slot).m_6426_());
        merged.m_128365_("EquippedSlots", equipped);
        CompoundTag backup = merged.m_128469_("FormLoadoutBackup");
        extras(source.m_128469_("FormLoadoutBackup"), backup, slotKeys(3));
        merged.m_128365_("FormLoadoutBackup", backup);
        if (blocked.contains(source.m_128461_("ChargingTechniqueId"))) {
            for (String key : List.of("ChargingTechniqueId", "TechniqueCharging", "ChargeHolding", "TechniqueChargePercent")) {
                if (source.m_128441_(key)) merged.m_128365_(key, source.m_128423_(key).m_6426_());
            }
        }
        return merged;
    }

    private static Set<String> slotKeys(int count) {
        Set<String> names = new HashSet<>();
        for (int slot = 0; slot < count; slot++) names.add("Slot" + slot);
        return names;
    }

    private static void extras(CompoundTag source, CompoundTag target, Set<String> known) {
        for (String key : source.m_128431_()) if (!known.contains(key)) target.m_128365_(key, source.m_128423_(key).m_6426_());
    }

    public static NativeTechniquePreservation state(Techniques techniques) {
        return techniques instanceof TechniquePersistenceAdmission admission ? admission.noea$techniquePreservation() : null;
    }

    public static void explainBlockedChange(ServerPlayer player) {
        player.m_213846_(Component.m_237113_("This version cannot safely change the saved technique data. Your data and TP have been kept."));
    }

    public static boolean blocks(StatsData stats, String id) {
        if (stats instanceof TechniqueRootAdmission root && root.noea$opaqueTechniqueRoot() != null) return true;
        for (Techniques techniques : List.of(stats.getBaseTechniques(), stats.getTechniques())) {
            NativeTechniquePreservation state = state(techniques);
            if (state != null && state.blocksId(id)) return true;
        }
        return false;
    }

    public static boolean blocksCreation(StatsData stats) {
        if (stats instanceof TechniqueRootAdmission root && root.noea$opaqueTechniqueRoot() != null) return true;
        for (Techniques techniques : List.of(stats.getBaseTechniques(), stats.getTechniques())) {
            NativeTechniquePreservation state = state(techniques);
            if (state != null && state.blocksAll()) return true;
        }
        return false;
    }

    public static boolean blocksReplacement(StatsData stats, TechniqueData replacement) {
        return blocksReplacement(stats, replacement.getId(), codecType(replacement));
    }

    public static boolean blocksReplacement(StatsData stats, String id, String targetType) {
        if (blocks(stats, id)) return true;
        for (Techniques techniques : List.of(stats.getBaseTechniques(), stats.getTechniques())) {
            NativeTechniquePreservation state = state(techniques);
            if (state != null && state.blocksReplacement(id, targetType)) return true;
        }
        return false;
    }

    public static boolean blocksPurchase(StatsData stats, String id) {
        TechniqueData predefined = PredefinedTechniques.REGISTRY.get(id);
        if (predefined == null) predefined = PredefinedTechniques.STRIKE_REGISTRY.get(id);
        if (predefined == null) predefined = PredefinedTechniques.EVASION_REGISTRY.get(id);
        if (predefined != null && blocksReplacement(stats, predefined)) return true;
        if (stats instanceof TechniqueRootAdmission root && root.noea$opaqueTechniqueRoot() != null
                && PredefinedTechniques.isPredefinedTechniqueId(id)) return true;
        for (Techniques techniques : List.of(stats.getBaseTechniques(), stats.getTechniques())) {
            NativeTechniquePreservation state = state(techniques);
            if (state != null && (state.retainedId(id) || state.blocksAll() && PredefinedTechniques.isPredefinedTechniqueId(id))) {
                return true;
            }
        }
        return false;
    }
}
