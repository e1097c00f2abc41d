/*
 * Keeps one fusion-recovery record per player under PlayerPersisted/NoeaFusionRecovery in the
 * player's persistent data, holding the session id, method, controller, permanence and a
 * participant snapshot. prepare writes a new record with no Restored marker, and acknowledge
 * stamps Restored with the session id. Once stamped, restored returns true, and both
 * checkpointNativeProgression and matchingProgression refuse the record. prepare, acknowledge and
 * the checkpoint write only after canPrepare accepts the existing container and record, so a
 * record of an unexpected shape is left as it is. The remaining helpers merge mastery values and
 * skill lists so that the higher of the saved and live values wins.
 */
package com.dramenix.noeabosses;

import java.util.AbstractList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

public final class FusionRecoveryLedger {
    private static final String ROOT = "NoeaFusionRecovery";

    /**
     * True only when the record's Restored string equals this session's id, so an acknowledgement
     * for an older session does not count for a newer one.
     */
    public static boolean restored(Player player, UUID session) {
        return session.toString().equals(record(player).m_128461_("Restored"));
    }

    /**
     * Starts from the current record's m_6426_ result, so keys not written here carry over, and
     * removes Restored so the new session starts unacknowledged.
     */
    public static void prepare(Player player, FusionSessionSavedData.Session session, FusionParticipantSnapshot snapshot) {
        if (!canPrepare(player)) return;
        CompoundTag tag = record(player).m_6426_();
        tag.m_128473_("Restored");
        tag.m_128359_("Session", session.id().toString());
        tag.m_128359_("Method", session.method().id());
        tag.m_128362_("Controller", session.controller());
        tag.m_128379_("Permanent", session.permanent());
        tag.m_128365_("Snapshot", snapshot.toTag());
        put(player, tag);
    }

    /**
     * Accepts a player with no record at all. Rejects a ROOT entry that fails the type-10 check, a
     * Schema that is present but fails the type-3 check or is not 1, a snapshot refused by
     * supportsRecoverySnapshot, and saved progression that fails the type check or the bridge's
     * readable test.
     */
    static boolean canPrepare(Player player) {
        if (!supportsPersistedContainer(player.getPersistentData())) return false;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(ROOT)) return true;
        if (!persisted.m_128425_(ROOT, 10)) return false;
        CompoundTag record = record(player);
        if (record.m_128441_("Schema") && (!record.m_128425_("Schema", 3) || record.m_128451_("Schema") != 1)) return false;
        if (!supportsRecoverySnapshot(record)) return false;
        CompoundTag stats = record.m_128469_("Snapshot").m_128469_("Stats");
        return !stats.m_128441_("NoeaDmz22FusionProgression")
                || (stats.m_128425_("NoeaDmz22FusionProgression", 10)
                && NativeFusionProgressionBridge.readable(stats.m_128469_("NoeaDmz22FusionProgression")));
    }

    public static void acknowledge(Player player, UUID session) {
        if (!canPrepare(player)) return;
        CompoundTag tag = record(player).m_6426_();
        tag.m_128359_("Restored", session.toString());
        put(player, tag);
    }

    /**
     * Folds the live native progression into the saved snapshot, and only for a non-permanent,
     * non-NPC session whose snapshot belongs to this player and matches the id in V090Data.
     * Returns true only when the merged progression differs from the saved one and was written.
     */
    static boolean checkpointNativeProgression(Player player, FusionSessionSavedData.Session session,
                                                       FusionParticipantSnapshot snapshot) {
        if (session.permanent() || snapshot.npc() || !player.m_20148_().equals(snapshot.uuid())) return false;
        String id = session.id().toString();
        if (!id.equals(V090Data.get(player).fusionSessionId)) return false;
        CompoundTag original = record(player);
        if (!canPrepare(player)) return false;
        // The record must describe this same unacknowledged, non-permanent session and hold a
        // snapshot; otherwise this checkpoint would overwrite another session's data.
        if (!id.equals(original.m_128461_("Session"))
                || !session.method().id().equals(original.m_128461_("Method"))
                || original.m_128471_("Permanent")
                || !original.m_128461_("Restored").isEmpty()
                || !original.m_128425_("Snapshot", 10)) return false;
        CompoundTag savedSnapshot = original.m_128469_("Snapshot");
        if (!savedSnapshot.m_128403_("Uuid") || !player.m_20148_().equals(savedSnapshot.m_128342_("Uuid"))
                || !savedSnapshot.m_128425_("Stats", 10)) return false;
        CompoundTag progression = snapshot.stats().m_128469_("NoeaDmz22FusionProgression");
        if (!NativeFusionProgressionBridge.readable(progression)
                || !session.controller().equals(progression.m_128342_("Controller"))) return false;
        CompoundTag savedStats = savedSnapshot.m_128469_("Stats");
        if (savedStats.m_128441_("NoeaDmz22FusionProgression")
                && (!savedStats.m_128425_("NoeaDmz22FusionProgression", 10)
                || !NativeFusionProgressionBridge.readable(savedStats.m_128469_("NoeaDmz22FusionProgression")))) return false;
        CompoundTag mergedProgression = savedStats.m_128469_("NoeaDmz22FusionProgression").m_6426_();
        // A saved Revision ahead of the live one means the live data is stale. For example, saved
        // 4 and live 3 returns false, while saved 4 and live 5 merges.
        if (mergedProgression.m_128454_("Revision") > progression.m_128454_("Revision")) return false;
        // Live keys overwrite saved ones, and keys present only in the saved progression are kept.
        for (String key : progression.m_128431_()) mergedProgression.m_128365_(key, progression.m_128423_(key).m_6426_());
        // Skips the write when the merge changed nothing.
        if (mergedProgression.equals(savedStats.m_128469_("NoeaDmz22FusionProgression"))) return false;
        CompoundTag updated = original.m_6426_();
        updated.m_128469_("Snapshot").m_128469_("Stats").m_128365_("NoeaDmz22FusionProgression", mergedProgression);
        put(player, updated);
        return true;
    }

    /**
     * Returns null when the stored data cannot be used for this session, and an empty tag when
     * there is no record or no saved progression to restore. Otherwise it returns the saved
     * progression. Unlike the checkpoint, the Permanent flag only has to match the session's own
     * flag.
     */
    static CompoundTag matchingProgression(Player player, FusionSessionSavedData.Session session,
                                           FusionParticipantSnapshot snapshot) {
        if (!supportsPersistedContainer(player.getPersistentData())) return null;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(ROOT)) return new CompoundTag();
        if (!persisted.m_128425_(ROOT, 10)) return null;
        CompoundTag original = record(player);
        if (!canPrepare(player)) return null;
        String id = session.id().toString();
        if (!id.equals(original.m_128461_("Session"))
                || !session.method().id().equals(original.m_128461_("Method"))
                || original.m_128471_("Permanent") != session.permanent()
                || !original.m_128461_("Restored").isEmpty()
                || !original.m_128425_("Snapshot", 10)) return null;
        String projected = V090Data.get(player).fusionSessionId;
        // An empty projected id is allowed; only a different, non-empty one is refused.
        if (!projected.isEmpty() && !id.equals(projected)) return null;
        CompoundTag saved = original.m_128469_("Snapshot");
        if (!saved.m_128403_("Uuid") || !snapshot.uuid().equals(saved.m_128342_("Uuid"))
                || !player.m_20148_().equals(snapshot.uuid())
                || !saved.m_128425_("Stats", 10)) return null;
        CompoundTag savedStats = saved.m_128469_("Stats");
        if (!savedStats.m_128441_("NoeaDmz22FusionProgression")) return new CompoundTag();
        if (!savedStats.m_128425_("NoeaDmz22FusionProgression", 10)) return null;
        CompoundTag record = savedStats.m_128469_("NoeaDmz22FusionProgression");
        if (!NativeFusionProgressionBridge.readable(record)) return null;
        if (!session.controller().equals(record.m_128342_("Controller"))) return null;
        // A top-level Controller is optional, but when present it must pass the UUID check and
        // equal the session's controller.
        if (original.m_128441_("Controller")
                && (!original.m_128403_("Controller")
                || !session.controller().equals(original.m_128342_("Controller")))) return null;
        return record.m_6426_();
    }

    public static CompoundTag record(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
    }

    /**
     * Puts PlayerPersisted back after writing ROOT so the update is stored in the persistent data
     * even when that container did not exist before.
     */
    private static void put(Player player, CompoundTag tag) {
        if (!supportsPersistedContainer(player.getPersistentData())) return;
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(ROOT, tag);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * A missing container is acceptable because put creates it; a present one must pass the
     * type-10 check.
     */
    static boolean supportsPersistedContainer(CompoundTag playerPersistentData) {
        return !playerPersistentData.m_128441_("PlayerPersisted")
                || playerPersistentData.m_128425_("PlayerPersisted", 10);
    }

    /**
     * A missing Snapshot or Stats is accepted. Schema, when present, must pass the type-3 check
     * and equal 1.
     */
    static boolean supportsRecoverySnapshot(CompoundTag record) {
        if (!record.m_128441_("Snapshot")) return true;
        if (!record.m_128425_("Snapshot", 10)) return false;
        CompoundTag snapshot = record.m_128469_("Snapshot");
        if (snapshot.m_128441_("Schema")
                && (!snapshot.m_128425_("Schema", 3) || snapshot.m_128451_("Schema") != 1)) return false;
        return !snapshot.m_128441_("Stats") || snapshot.m_128425_("Stats", 10);
    }

    /**
     * Walks only before's keys, so keys found only in current are dropped. Nested tags recurse
     * into current's same-named child. A numeric leaf takes current's value only when it is finite
     * and larger: before 10.0 with current 12.5 gives 12.5, and current NaN keeps 10.0.
     */
    static CompoundTag preserveOwnedMastery(CompoundTag before, CompoundTag current) {
        CompoundTag result = before.m_6426_();
        for (String key : before.m_128431_()) {
            if (before.m_128425_(key, 10)) {
                result.m_128365_(key, preserveOwnedMastery(before.m_128469_(key), current.m_128469_(key)));
            } else if (before.m_128425_(key, 99) && current.m_128425_(key, 99)) {
                double value = current.m_128459_(key);
                if (Double.isFinite(value) && value > before.m_128459_(key)) result.m_128347_(key, value);
            }
        }
        return result;
    }

    /**
     * Unlike preserveOwnedMastery, also takes top-level numeric keys that exist only in
     * nativeOwned, whenever they are finite and larger than the value already in the result.
     */
    static CompoundTag preserveNativeOwnedMastery(CompoundTag before, CompoundTag nativeOwned) {
        CompoundTag result = preserveOwnedMastery(before, nativeOwned);
        for (String key : nativeOwned.m_128431_()) {
            if (!nativeOwned.m_128425_(key, 99)) continue;
            double value = nativeOwned.m_128459_(key);
            if (Double.isFinite(value) && value > result.m_128459_(key)) result.m_128347_(key, value);
        }
        return result;
    }

    /**
     * Adds to before's skill levels only what was gained above the granted floor. For example,
     * granted Level 3, live 5 and before Level 2 with MaxLevel 10 gives a gain of 2 and a new
     * Level of 4. An empty granted tag returns before unchanged.
     */
    static CompoundTag restoreOwnedSkills(CompoundTag before, CompoundTag granted, CompoundTag current) {
        if (granted.m_128456_()) return before.m_6426_();
        Map<String, CompoundTag> original = skillMap(before);
        Map<String, CompoundTag> floor = skillMap(granted);
        Map<String, CompoundTag> live = skillMap(current);
        for (Map.Entry<String, CompoundTag> entry : live.entrySet()) {
            String name = entry.getKey();
            int gained = Math.max(0, entry.getValue().m_128451_("Level")
                    - floor.getOrDefault(name, new CompoundTag()).m_128451_("Level"));
            if (gained == 0) continue;
            CompoundTag owned = original.get(name);
            // A skill that before lacked is started from the live entry at level 0, so only the
            // gain carries over.
            if (owned == null) {
                owned = entry.getValue().m_6426_();
                owned.m_128405_("Level", 0);
                original.put(name, owned);
            }
            // The result is capped at MaxLevel, with a negative MaxLevel treated as 0.
            owned.m_128405_("Level", Math.min(Math.max(0, owned.m_128451_("MaxLevel")), owned.m_128451_("Level") + gained));
        }
        ListTag list = new ListTag();
        original.values().forEach(((AbstractList) (Object) list)::add);
        CompoundTag result = before.m_6426_();
        result.m_128365_("SkillsList", list);
        return result;
    }

    /**
     * For each skill name, keeps whichever of recovered or nativeOwned has the higher Level. Names
     * found only in nativeOwned are appended after recovered's skills.
     */
    static CompoundTag preserveNativeOwnedSkills(CompoundTag recovered, CompoundTag nativeOwned) {
        Map<String, CompoundTag> result = skillMap(recovered);
        for (Map.Entry<String, CompoundTag> entry : skillMap(nativeOwned).entrySet()) {
            CompoundTag existing = result.get(entry.getKey());
            if (existing == null || entry.getValue().m_128451_("Level") > existing.m_128451_("Level")) {
                result.put(entry.getKey(), entry.getValue().m_6426_());
            }
        }
        CompoundTag tag = recovered.m_6426_();
        ListTag list = new ListTag();
        result.values().forEach(((AbstractList) (Object) list)::add);
        tag.m_128365_("SkillsList", list);
        return tag;
    }

    /**
     * Keys skills by Name and skips blank names. A duplicate name keeps its first position in the
     * map but takes the later entry's data.
     */
    private static Map<String, CompoundTag> skillMap(CompoundTag tag) {
        Map<String, CompoundTag> result = new LinkedHashMap<>();
        ListTag list = tag.m_128437_("SkillsList", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag skill = list.m_128728_(i).m_6426_();
            if (!skill.m_128461_("Name").isBlank()) result.put(skill.m_128461_("Name"), skill);
        }
        return result;
    }

    private FusionRecoveryLedger() {
    }
}
