/*
 * Keeps the old definitions of changed quests playable under alias IDs built from a fixed prefix
 * and the old ID, so a player with old progress can finish the old contract while the new
 * definition takes the original ID. register parses each old definition into the loaded quest map.
 * The acceptance and completion hooks use ownership from QuestMigrationAdmission to block the new
 * quest while an owned alias is accepted or still owes rewards, and to complete the new quest
 * without rewards once the alias completes. contractMappings and isProvenOldCompletion inspect NBT
 * payloads to decide which old progress qualifies, and the one unobtainable reward row is never
 * counted as owed.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestParser;
import com.dragonminez.common.quest.QuestReward;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Legacy 2.1.3 quest definitions registered under reserved alias IDs. */
public final class LegacyQuestContracts {
    public static final String PREFIX = "noea_legacy213_";
    /**
     * A snapshot of the catalog's non-null old IDs, taken when the class initialises.
     */
    private static final Set<String> CHANGED = LegacyQuestCatalog.defaultIds();

    private LegacyQuestContracts() {}

    public static Set<String> changedIds() { return CHANGED; }

    /**
     * Colons become underscores; for example, saiyan_saga:1 becomes noea_legacy213_saiyan_saga_1.
     */
    public static String alias(String oldId) { return PREFIX + oldId.replace(':', '_'); }

    /**
     * Reverse lookup that recomputes the alias of every changed ID; it returns null for any string
     * that is not such an alias.
     */
    public static String original(String alias) {
        for (String id : CHANGED) if (alias(id).equals(alias)) return id;
        return null;
    }

    /**
     * Maps an alias to its new ID, or to null for unknown aliases and for entries whose new path
     * yields no ID.
     */
    public static String canonical(String alias) {
        String old = original(alias);
        return old == null ? null : LegacyQuestCatalog.forOldId(old).newId();
    }

    /** The old definition as a secret, non-repeatable side quest under its alias. */
    public static JsonObject definition(String oldId) {
        // Only catalogued old IDs pass, which also guarantees that forOldId below is non-null; the
        // deep copy leaves the pinned definition unmutated.
        if (!CHANGED.contains(oldId)) throw new IllegalArgumentException("No legacy contract: " + oldId);
        JsonObject json = LegacyQuestCatalog.forOldId(oldId).oldDefinition().deepCopy();
        json.addProperty("id", alias(oldId));
        json.addProperty("type", "SIDEQUEST");
        json.addProperty("secret", true);
        json.addProperty("repeatable", false);
        // Two old item IDs are rewritten to their current names so the rewards parse; every old
        // definition is expected to have a rewards array.
        for (JsonElement value : json.getAsJsonArray("rewards")) {
            JsonObject reward = value.getAsJsonObject();
            if (reward.has("item")) {
                String item = reward.get("item").getAsString();
                if (item.equals("dragonminez:gete_smithing_template"))
                    reward.addProperty("item", "dragonminez:pattern_gete");
                if (item.equals("minecraft:enderpearl"))
                    reward.addProperty("item", "minecraft:ender_pearl");
            }
        }
        return json;
    }

    /**
     * Must run after the normal quests are in the map, since the collision check below only sees
     * IDs already loaded.
     */
    public static void register(Map<String, Quest> loaded) {
        for (String id : CHANGED) {
            String alias = alias(id);
            if (loaded.containsKey(alias))
                throw new IllegalStateException("Reserved legacy quest ID collision: " + alias);
            Quest quest = QuestParser.parseQuest(definition(id));
            // A null parse or any placeholder objective means the pinned definition no longer fits
            // the parser, so loading stops instead of registering a broken contract.
            if (quest == null || quest.getObjectives().stream().anyMatch(QuestObjective::isPlaceholder))
                throw new IllegalStateException("Pinned legacy quest no longer parses: " + id);
            // Placeholder rewards are only tolerated on the known unobtainable row.
            for (int index = 0; index < quest.getRewards().size(); index++) {
                if (((QuestReward) quest.getRewards().get(index)).isPlaceholder()
                    && !unobtainableLegacyRow(id, index))
                    throw new IllegalStateException("Pinned legacy reward no longer parses: " + id + ":" + index);
            }
            loaded.put(alias, quest);
        }
    }

    /**
     * Ownership is known only for data implementing QuestMigrationAdmission; any other data owns
     * nothing.
     */
    public static boolean owns(PlayerQuestData data, String id) {
        return data instanceof QuestMigrationAdmission admission && admission.noea$ownsLegacyContract(id);
    }

    /**
     * Proof needs two things: the old ID behind the alias must appear among the provenance
     * defaultQuestIds values, and some core of sourcePayload must hold a quests row with that
     * questId and status SUCCESS. An unknown alias returns false.
     */
    public static boolean isProvenOldCompletion(CompoundTag receipt, String alias) {
        String old = original(alias);
        if (old == null) return false;
        boolean proven = false;
        for (Tag value : receipt.m_128469_("provenance").m_128437_("defaultQuestIds", 8))
            if (old.equals(value.m_7916_())) proven = true;
        if (!proven) return false;
        for (CompoundTag core : LegacyQuestIdMigration.cores(receipt.m_128469_("sourcePayload")))
            for (Tag value : core.m_128437_("quests", 10)) {
                CompoundTag row = (CompoundTag) value;
                if (old.equals(row.m_128461_("questId")) && "SUCCESS".equals(row.m_128461_("status")))
                    return true;
            }
        return false;
    }

    /** Blocks aliases outright, and new IDs while the owned legacy contract is accepted or owes rewards. */
    public static boolean blocksNewAcceptance(PlayerQuestData data, String key) {
        // Aliases can never be accepted directly; they exist only for migrated progress.
        if (key.startsWith(PREFIX)) return true;
        String original = null;
        // Finds the old ID whose entry's new ID equals key; quests without a catalog entry are
        // never blocked.
        for (LegacyQuestCatalog.Entry entry : LegacyQuestCatalog.entries())
            if (key.equals(entry.newId())) { original = entry.oldId(); break; }
        if (original == null) return false;
        String old = alias(original);
        if (!owns(data, old)) return false;
        if (data.isQuestAccepted(old)) return true;
        // Example: an owned, completed alias with three old reward rows, of which row 1 is
        // obtainable and unclaimed, blocks the new quest until that row is claimed.
        if (data.isQuestCompleted(old)) {
            int slots = LegacyQuestCatalog.forOldId(original).oldDefinition()
                .getAsJsonArray("rewards").size();
            for (int index = 0; index < slots; index++) {
                if (!unobtainableLegacyRow(original, index) && !data.isRewardClaimed(old, index)) return true;
            }
        }
        return false;
    }

    /** Completes the canonical quest without rewards once its owned alias is completed. */
    public static void mirrorCompletion(PlayerQuestData data, String key) {
        String original = original(key);
        String canonical = canonical(key);
        // Stops on non-aliases, on unowned or uncompleted aliases, and when the canonical quest is
        // already complete, so repeated calls change nothing.
        if (canonical == null || !owns(data, key) || !data.isQuestCompleted(key)
            || data.isQuestCompleted(canonical)) return;
        // The reward count comes from the current definition, because the canonical quest uses the
        // current reward rows.
        int count = LegacyQuestCatalog.forOldId(original).currentDefinition()
            .getAsJsonArray("rewards").size();
        data.completeWithoutRewards(canonical, count);
        data.setQuestDifficulty(canonical, data.getQuestDifficulty(key));
        // Records the pairing so that other code can tell this completion was mirrored rather than
        // earned.
        if (data instanceof QuestMigrationAdmission admission)
            admission.noea$markLegacyCanonicalMirror(canonical, key);
    }

    /** Maps aliases to proven old IDs that are accepted, or completed with rewards still owed. */
    public static CompoundTag contractMappings(CompoundTag payload, Set<String> provenDefaultIds) {
        // Result keys are aliases and values are old IDs. An ID is included when it is accepted,
        // or when it succeeded while an obtainable reward is still unclaimed.
        CompoundTag result = new CompoundTag();
        for (CompoundTag core : LegacyQuestIdMigration.cores(payload)) {
            for (Tag tag : core.m_128437_("quests", 10)) {
                CompoundTag progress = (CompoundTag) tag;
                String id = progress.m_128461_("questId");
                // Both gates apply: the ID must be a catalogued changed ID and must also be listed
                // as a proven default for this payload.
                if (!CHANGED.contains(id) || !provenDefaultIds.contains(id)) continue;
                String status = progress.m_128461_("status");
                if ("ACCEPTED".equals(status)
                    || ("SUCCESS".equals(status) && hasOwedReward(progress, id)))
                    result.m_128359_(alias(id), id);
            }
        }
        return result;
    }

    /**
     * Walks the old reward rows; a row is owed when it is obtainable and its index string is not
     * marked under rewards.
     */
    private static boolean hasOwedReward(CompoundTag progress, String id) {
        int count = LegacyQuestCatalog.forOldId(id).oldDefinition().getAsJsonArray("rewards").size();
        for (int index = 0; index < count; index++) {
            if (!unobtainableLegacyRow(id, index)
                && !progress.m_128469_("rewards").m_128471_(Integer.toString(index))) return true;
        }
        return false;
    }

    /** The broken scouter reward of saiyan_saga:1 is never counted as owed. */
    public static boolean unobtainableLegacyRow(String id, int index) {
        LegacyQuestCatalog.Entry entry = LegacyQuestCatalog.forOldId(id);
        // Unknown IDs have no unobtainable rows.
        if (entry == null) return false;
        // index must lie within the old rewards array, otherwise get throws.
        JsonObject row = entry.oldDefinition().getAsJsonArray("rewards").get(index).getAsJsonObject();
        // Exactly one row qualifies: the reward of saiyan_saga:1 whose item is
        // dragonminez:broken_scouter.
        return "saiyan_saga:1".equals(id) && row.has("item")
            && "dragonminez:broken_scouter".equals(row.get("item").getAsString());
    }
}
