/*
 * Keeps a small versioned block of per-player save data under ROOT and moves it to schema 2,
 * recording where it came from and whether the Beerus planet unlock is held. migrate gathers three
 * kinds of unlock evidence: the saved flag, the tag string found in m_19880_(), and a completed
 * advancement. migratePersistent builds the new record from them and writes it only when it
 * differs from what load returned. copy carries the block and the tag over to a replacement
 * player, and the active policy snapshot supplies the stored fingerprint and whether unknown keys
 * survive a write.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Small versioned save-data coordinator for v0.95. Existing tags are preserved unless changed.
 */
public record V095PlayerData(
        int schemaVersion,
        boolean migrationComplete,
        String migrationSource,
        int legacyV090Version,
        boolean beerusPlanetUnlocked,
        String policyFingerprint
) {
    public static final int SCHEMA_VERSION = 2;
    public static final String ROOT = "DragonBlockNoeaV095";
    /**
     * Keys owned by this block, cleared from write's output when the policy does not preserve
     * unknown save data.
     */
    private static final List<String> KNOWN_FIELDS = List.of(
            "SchemaVersion", "MigrationComplete", "MigrationSource", "LegacyV090Version",
            "BeerusPlanetUnlocked", "PolicyFingerprint", "DestroyerProgress");

    public static V095PlayerData load(CompoundTag persistent) {
        CompoundTag tag = persistent.m_128469_(ROOT);
        // Each field is normalised on read: negative integers become 0, and strings are trimmed
        // and cut to 64 characters, so a stored SchemaVersion of -3 loads as 0 and a blank
        // MigrationSource loads as "uninitialized".
        return new V095PlayerData(
                Math.max(0, tag.m_128451_("SchemaVersion")),
                tag.m_128471_("MigrationComplete"),
                bounded(tag.m_128461_("MigrationSource"), 64, "uninitialized"),
                Math.max(0, tag.m_128451_("LegacyV090Version")),
                tag.m_128471_("BeerusPlanetUnlocked"),
                bounded(tag.m_128461_("PolicyFingerprint"), 64, ""));
    }

    public static MigrationResult migrate(ServerPlayer player) {
        boolean legacyTag = player.m_19880_().contains("noeabosses.beerus_planet_unlocked");
        boolean advancementProof = hasBeerusUnlockAdvancement(player);
        MigrationResult result = migratePersistent(player.getPersistentData(), legacyTag, advancementProof,
                V095ServerPolicySnapshot.current());
        // Checks result.data() rather than the local flags, so a saved unlock brings the runtime
        // tag back; for a future schema this is the untouched loaded data.
        if (result.data().beerusPlanetUnlocked() || advancementProof) {
            player.m_20049_("noeabosses.beerus_planet_unlocked");
        }
        return result;
    }

    static MigrationResult migratePersistent(CompoundTag persistent, boolean legacyUnlockTag,
                                             boolean advancementProof, V095ServerPolicySnapshot policy) {
        V095PlayerData existing = load(persistent);
        // A schema above 2 is returned as loaded with changed false and futureSchema true, and
        // nothing is written, so newer data is not downgraded.
        if (existing.schemaVersion() > SCHEMA_VERSION) {
            return new MigrationResult(existing, false, false, true);
        }

        // 10 is the NBT compound tag type
        boolean v090Present = persistent.m_128425_("DragonBlockNoeaV090", 10);
        int v090Version = v090Present ? Math.max(0, persistent.m_128469_("DragonBlockNoeaV090").m_128451_("version")) : 0;
        boolean unlock = hasBeerusUnlockEvidence(existing.beerusPlanetUnlocked(), legacyUnlockTag, advancementProof);
        // A completed migration keeps its recorded source. Otherwise a v0.90 block wins, then any
        // unlock evidence, then a fresh start; with no v0.90 block and only the advancement done,
        // the source is "pre-v0.95".
        String source = existing.migrationComplete() ? existing.migrationSource()
                : v090Present ? "v0.90"
                : legacyUnlockTag || advancementProof ? "pre-v0.95"
                : "fresh-v0.95";

        // LegacyV090Version only grows, and the fingerprint comes from the current policy, so a
        // policy change alone makes the record differ and forces a rewrite.
        V095PlayerData migrated = new V095PlayerData(SCHEMA_VERSION, true, source,
                Math.max(existing.legacyV090Version(), v090Version), unlock, policy.fingerprint());
        // Record equality compares all six components, so a repeat call with the same inputs and
        // policy writes nothing.
        boolean changed = !migrated.equals(existing);
        if (changed) {
            write(persistent, migrated, policy.preserveUnknownSaveData());
        }
        // True when the unlock comes from the saved flag or the advancement while the runtime tag
        // was absent.
        boolean restoredUnlock = !legacyUnlockTag && unlock;
        return new MigrationResult(migrated, changed, restoredUnlock, false);
    }

    public static void markBeerusUnlocked(ServerPlayer player) {
        // Both evidence flags are passed as true so the unlock is saved; the result is dropped and
        // the runtime tag is not set here.
        migratePersistent(player.getPersistentData(), true, true, V095ServerPolicySnapshot.current());
    }

    static boolean hasBeerusUnlockEvidence(boolean savedUnlock, boolean runtimeTag,
                                           boolean advancementProof) {
        // The saved flag is one of the sources, so once saved the unlock is never cleared by
        // migration; saved false, tag false and advancement true still gives true.
        return savedUnlock || runtimeTag || advancementProof;
    }

    public static void copy(Player original, Player replacement) {
        CompoundTag source = original.getPersistentData();
        // The block moves only when ROOT is a compound (type 10); otherwise the replacement keeps
        // what it had.
        if (source.m_128425_(ROOT, 10)) {
            replacement.getPersistentData().m_128365_(ROOT, source.m_128469_(ROOT).m_6426_());
        }
        // Reads back from the replacement, so the tag is set whether the evidence came from the
        // copied block, from the replacement's own data, or from the original's runtime tag.
        V095PlayerData data = load(replacement.getPersistentData());
        if (data.beerusPlanetUnlocked() || original.m_19880_().contains("noeabosses.beerus_planet_unlocked")) {
            replacement.m_20049_("noeabosses.beerus_planet_unlocked");
        }
    }

    private static void write(CompoundTag persistent, V095PlayerData data, boolean preserveUnknown) {
        CompoundTag previous = persistent.m_128425_(ROOT, 10)
                ? persistent.m_128469_(ROOT).m_6426_() : new CompoundTag();
        // With preservation on, unknown keys from previous survive; with it off, only
        // DestroyerProgress and the six fields below remain.
        CompoundTag output = preserveUnknown ? previous.m_6426_() : new CompoundTag();
        if (!preserveUnknown) {
            KNOWN_FIELDS.forEach(output::m_128473_);
        }
        if (previous.m_128425_("DestroyerProgress", 10)) {
            output.m_128365_("DestroyerProgress", previous.m_128469_("DestroyerProgress").m_6426_());
        }
        output.m_128405_("SchemaVersion", data.schemaVersion());
        output.m_128379_("MigrationComplete", data.migrationComplete());
        output.m_128359_("MigrationSource", data.migrationSource());
        output.m_128405_("LegacyV090Version", data.legacyV090Version());
        output.m_128379_("BeerusPlanetUnlocked", data.beerusPlanetUnlocked());
        output.m_128359_("PolicyFingerprint", data.policyFingerprint());
        persistent.m_128365_(ROOT, output);
    }

    private static boolean hasBeerusUnlockAdvancement(ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(ResourceLocation.fromNamespaceAndPath("noeabosses", "divine_coordinates"));
        // A null lookup for noeabosses:divine_coordinates gives false.
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Null or blank gives the fallback; otherwise the value is trimmed and cut, so "  v0.90  "
     * gives "v0.90" and a 70-character value keeps its first 64.
     */
    private static String bounded(String value, int maximum, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String trimmed = value.trim();
        return trimmed.length() <= maximum ? trimmed : trimmed.substring(0, maximum);
    }

    public boolean futureSchema() {
        return schemaVersion > SCHEMA_VERSION;
    }

    public record MigrationResult(V095PlayerData data, boolean changed,
                                  boolean restoredBeerusUnlock, boolean futureSchema) {}
}
