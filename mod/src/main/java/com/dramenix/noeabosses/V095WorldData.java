/*
 * Keeps one world-wide v0.95 migration record in the overworld's saved data: schema version,
 * completion, source, legacy config and file evidence, and the last applied policy fingerprint.
 * get always resolves the overworld, so every dimension shares one instance. load cleans up stored
 * values and keeps unrecognized keys, and saving writes those keys back when the policy allows.
 * migrate fills the record once per schema, refreshes the fingerprint whenever the policy changes,
 * and marks the data dirty so it is saved.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Shared migration marker for this overworld save, independent of any player being online. */
public final class V095WorldData extends SavedData
{
    public static final int SCHEMA_VERSION = 1;
    public static final String DATA_NAME = "noeabosses_v095_world";
    /**
     * Cap on stored legacy file names, applied both when loading and when migrating.
     */
    private static final int MAX_LEGACY_FILES = 64;

    /**
     * Copy of the loaded tag minus the six known keys, so fields from other versions can survive a
     * save.
     */
    private CompoundTag unknownFields = new CompoundTag();
    private int schemaVersion;
    private boolean migrationComplete;
    private String migrationSource = "uninitialized";
    private boolean legacyConfigDetected;
    private final ArrayList<String> legacyWorldDataFiles = new ArrayList<>();
    private String policyFingerprint = "";

    public static V095WorldData get(ServerLevel anyLevel)
    {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        // With nothing saved yet this yields a new record at schema 0, not migrated.
        return overworld.m_8895_().m_164861_(V095WorldData::load, V095WorldData::new, DATA_NAME);
    }

    public static V095WorldData load(CompoundTag tag)
    {
        V095WorldData data = new V095WorldData();
        data.unknownFields = tag.m_6426_();
        // Negative stored versions become 0, which migrate treats as outdated.
        data.schemaVersion = Math.max(0, tag.m_128451_("SchemaVersion"));
        data.migrationComplete = tag.m_128471_("MigrationComplete");
        data.migrationSource = bounded(tag.m_128461_("MigrationSource"), 64, "unknown");
        data.legacyConfigDetected = tag.m_128471_("LegacyConfigDetected");
        data.policyFingerprint = bounded(tag.m_128461_("PolicyFingerprint"), 64, "");
        // 8 is the NBT string tag type
        ListTag files = tag.m_128437_("LegacyWorldDataFiles", 8);
        // Reads at most 64 entries, trims each to 96 characters, and drops blank and duplicate
        // names, so one repeat among the first 64 leaves 63.
        for (int i = 0; i < files.size() && i < MAX_LEGACY_FILES; i++)
        {
            String file = bounded(files.m_128778_(i), 96, "");
            if (!file.isEmpty() && !data.legacyWorldDataFiles.contains(file)) data.legacyWorldDataFiles.add(file);
        }
        for (String known : List.of("SchemaVersion", "MigrationComplete", "MigrationSource", "LegacyConfigDetected", "LegacyWorldDataFiles", "PolicyFingerprint"))
        {
            data.unknownFields.m_128473_(known);
        }
        return data;
    }

    public boolean migrate(V095MigrationEvidence evidence,
                           V095LegacyConfigInspector.Report legacyConfig,
                           V095ServerPolicySnapshot policy)
    {
        // A newer schema is left untouched and reported as unchanged.
        if (schemaVersion > SCHEMA_VERSION) return false;
        // A first run (schema 0) or an incomplete one rewrites all evidence; a save already
        // migrated keeps its recorded source.
        boolean changed = schemaVersion != SCHEMA_VERSION || !migrationComplete;
        if (changed)
        {
            schemaVersion = SCHEMA_VERSION;
            migrationComplete = true;
            legacyConfigDetected = legacyConfig.present();
            legacyWorldDataFiles.clear();
            legacyWorldDataFiles.addAll(evidence.legacyWorldDataFiles().stream().limit(MAX_LEGACY_FILES).toList());
            // "fresh-v0.95" only when neither legacy config nor legacy world data was found; any
            // such evidence labels the save "v0.90".
            migrationSource = !legacyConfig.present() && !evidence.hasLegacyWorldData() ? "fresh-v0.95" : "v0.90";
        }
        // Checked even when migration is skipped, so a policy change alone still marks the data
        // dirty.
        if (!policy.fingerprint().equals(policyFingerprint))
        {
            policyFingerprint = policy.fingerprint();
            changed = true;
        }
        if (changed) m_77762_();
        return changed;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag)
    {
        // Unknown fields go in first, so the known keys written after them take precedence.
        if (V095ServerPolicySnapshot.current().preserveUnknownSaveData()) tag.m_128391_(unknownFields.m_6426_());
        tag.m_128405_("SchemaVersion", schemaVersion);
        tag.m_128379_("MigrationComplete", migrationComplete);
        tag.m_128359_("MigrationSource", migrationSource);
        tag.m_128379_("LegacyConfigDetected", legacyConfigDetected);
        tag.m_128359_("PolicyFingerprint", policyFingerprint);
        ListTag files = new ListTag();
        for (String file : legacyWorldDataFiles) files.add(StringTag.m_129297_(file));
        tag.m_128365_("LegacyWorldDataFiles", files);
        return tag;
    }

    public int schemaVersion() { return schemaVersion; }
    public boolean migrationComplete() { return migrationComplete; }
    public String migrationSource() { return migrationSource; }
    public boolean legacyConfigDetected() { return legacyConfigDetected; }
    /**
     * Returns an unmodifiable copy, so callers cannot alter the stored list.
     */
    public List<String> legacyWorldDataFiles() { return List.copyOf(legacyWorldDataFiles); }
    public String policyFingerprint() { return policyFingerprint; }
    /** True when the save carries a newer schema than this version migrates. */
    public boolean futureSchema() { return schemaVersion > SCHEMA_VERSION; }

    private static String bounded(String value, int max, String fallback)
    {
        // Null or blank gives the fallback; otherwise the value is trimmed and cut to max
        // characters, e.g. "  abc  " with max 2 gives "ab".
        if (value == null || value.isBlank()) return fallback;
        String trimmed = value.trim();
        return trimmed.length() <= max ? trimmed : trimmed.substring(0, max);
    }
}
