/*
 * Carries reward-claim flags across a definition change in which reward rows may be reordered,
 * resized or renamed. Rows are paired by an identity string that ignores amount and count and
 * normalises renamed items and TPS rewards, and each old row pairs with at most one new row.
 * migrate replaces the progress rewards with the remapped flags and stores the previous claims and
 * the catalog digest beside them. hasUnclaimedRemovedReward reports old rewards that have no
 * current counterpart and were never claimed.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;

/** Remaps reward claim flags from old to current reward rows by reward identity. */
public final class LegacyQuestRewardClaims {
    private LegacyQuestRewardClaims() {}

    public static void migrate(CompoundTag progress, LegacyQuestCatalog.Entry entry) {
        if (!progress.m_128425_("rewards", 10)) return;
        CompoundTag before = progress.m_128469_("rewards"), after = new CompoundTag();
        JsonArray old = entry.oldDefinition().getAsJsonArray("rewards");
        JsonArray current = entry.currentDefinition().getAsJsonArray("rewards");
        boolean anyClaimed = before.m_128431_().stream().anyMatch(before::m_128471_);
        Set<Integer> used = new HashSet<>();
        // Matching is greedy in current order: each new row takes the first unused old row with an
        // equal identity. Example: old [A,B,A] and new [A,A] pair new 0 with old 0 and new 1 with
        // old 2.
        for (int next = 0; next < current.size(); next++) {
            String identity = identity(current.get(next).getAsJsonObject());
            int match = -1;
            for (int previous = 0; previous < old.size(); previous++)
                if (!used.contains(previous) && identity.equals(identity(old.get(previous).getAsJsonObject()))) {
                    match = previous; break;
                }
            if (match >= 0) {
                used.add(match);
                // The entry under the matched old index is carried to the new index only when it
                // is present.
                if (before.m_128441_(Integer.toString(match)))
                    after.m_128365_(Integer.toString(next), before.m_128423_(Integer.toString(match)).m_6426_());
            } else if (anyClaimed || "SUCCESS".equals(progress.m_128461_("status"))) {
                // A reward with no old counterpart counts as claimed once anything was claimed or the quest succeeded.
                after.m_128379_(Integer.toString(next), true);
            }
        }
        // The previous claims and the catalog digest are kept beside the remapped flags, so the
        // original record stays available.
        progress.m_128365_("rewards", after);
        progress.m_128365_("NoeaLegacyRewardClaims", before.m_6426_());
        progress.m_128359_("NoeaLegacyRewardCatalog", LegacyQuestCatalog.BUNDLE_SHA256);
    }

    /**
     * Example: {type:ITEM,item:minecraft:enderpearl,count:3} and
     * {type:ITEM,item:minecraft:ender_pearl,count:5} give the same identity. TPS is treated as
     * ATTRIBUTES, item renames apply only to ITEM rewards, and a type field is required.
     */
    static String identity(JsonObject reward) {
        JsonObject identity = reward.deepCopy();
        String type = identity.get("type").getAsString();
        if (type.equals("TPS")) identity.addProperty("type", "ATTRIBUTES");
        if (type.equals("ITEM") && identity.has("item")) {
            String item = identity.get("item").getAsString();
            if (item.equals("dragonminez:gete_smithing_template"))
                identity.addProperty("item", "dragonminez:pattern_gete");
            if (item.equals("minecraft:enderpearl"))
                identity.addProperty("item", "minecraft:ender_pearl");
        }
        identity.remove("amount");
        identity.remove("count");
        return canonical(identity);
    }

    /**
     * True when some old row is unclaimed and migrate pairs no current row with it, meaning a reward
     * still owed has no place in the new definition.
     */
    static boolean hasUnclaimedRemovedReward(CompoundTag progress,
                                             LegacyQuestCatalog.Entry entry) {
        JsonArray old = entry.oldDefinition().getAsJsonArray("rewards");
        JsonArray current = entry.currentDefinition().getAsJsonArray("rewards");
        CompoundTag claims = progress.m_128469_("rewards");
        Set<Integer> used = new HashSet<>();
        for (JsonElement row : current) {
            String identity = identity(row.getAsJsonObject());
            for (int previous = 0; previous < old.size(); previous++)
                if (!used.contains(previous) && identity.equals(identity(old.get(previous).getAsJsonObject()))) {
                    used.add(previous); break;
                }
        }
        for (int index = 0; index < old.size(); index++) {
            if (!claims.m_128471_(Integer.toString(index))
                && !used.contains(index))
                return true;
        }
        return false;
    }

    /**
     * Sorts object keys at every nesting level, so key order never changes an identity; arrays and
     * primitives use Gson's toString, and objects inside arrays keep their key order.
     */
    private static String canonical(JsonElement value) {
        if (!value.isJsonObject()) return value.toString();
        StringBuilder out = new StringBuilder("{");
        for (String key : new TreeSet<>(value.getAsJsonObject().keySet()))
            out.append(key).append(':').append(canonical(value.getAsJsonObject().get(key))).append(';');
        return out.append('}').toString();
    }
}
