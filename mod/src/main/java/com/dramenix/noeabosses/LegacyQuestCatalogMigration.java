/*
 * Rewrites quest files in a data directory. For each catalogued entry whose old file exists and
 * still equals its pinned old definition, it stages writing the current definition at the new path
 * and, when the path moved, deleting the old file. Staged changes go to
 * LegacyMigrationJournal.apply under one fixed journal name together with the catalog digest. If
 * that journal file already exists, apply is called with no changes and nothing is rescanned.
 * Edited or unreadable files at an unchanged path are left alone, while conflicts on moved paths
 * throw before anything is applied.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Replaces quest files proven to be unchanged DMZ 2.1.x defaults with their 2.2 definitions. */
public final class LegacyQuestCatalogMigration {
    /**
     * Journal namespace; if its journal.json exists, migrate skips the scan entirely.
     */
    public static final String JOURNAL = "noea-migration/quests-213-to22-v1";

    /**
     * Pretty printing fixes the exact bytes written for each current definition.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    private LegacyQuestCatalogMigration() {}

    public static void migrate(Path dmzDirectory, boolean story, boolean sides,
                               boolean enabled) throws IOException {
        // Public entry point that passes a checkpoint which does nothing.
        migrate(dmzDirectory, story, sides, enabled, ignored -> {});
    }

    static void migrate(Path directory, boolean story, boolean sides, boolean enabled,
                        LegacyMigrationJournal.Checkpoint checkpoint) throws IOException {
        Path journal = LegacyMigrationJournal.resolve(directory, JOURNAL + "/journal.json");
        // Checked before enabled, so an existing journal is still handed to apply even when the
        // migration is switched off.
        if (Files.exists(journal)) {
            LegacyMigrationJournal.apply(directory, JOURNAL, List.of(),
                LegacyQuestCatalog.BUNDLE_SHA256, checkpoint); return;
        }
        if (!enabled) return;
        List<LegacyMigrationJournal.Change> changes = new ArrayList<>();
        for (LegacyQuestCatalog.Entry entry : LegacyQuestCatalog.entries()) {
            // Entries under sidequests/ follow the sides flag; all other entries follow story.
            if (entry.oldPath().startsWith("sidequests/") ? !sides : !story) continue;
            Path source = LegacyMigrationJournal.resolve(directory, entry.oldPath());
            // Missing old files are skipped, so a partly deleted set still migrates whatever
            // remains.
            if (!Files.exists(source)) continue;
            JsonObject actual;
            try { actual = LegacyMigrationJournal.read(source); }
            catch (IOException malformed) {
                // Unreadable files on a retired path need an administrator; same-path ones are left alone.
                if (!entry.oldPath().equals(entry.newPath())) throw new IOException(
                    "Retired quest file needs explicit administrator resolution: " + source, malformed);
                continue;
            }
            // An edited file at the same path is kept as it is; at a moved path it would clash
            // with the new IDs, so the whole run aborts.
            if (!matchesPinnedOld(actual, entry.oldDefinition())) {
                if (!entry.oldPath().equals(entry.newPath())) throw new IOException(
                    "Edited retired quest path conflicts with native 2.2 IDs; original retained: " + source);
                continue;
            }
            Path target = LegacyMigrationJournal.resolve(directory, entry.newPath());
            byte[] replacement = (JSON.toJson(entry.currentDefinition()) + "\n")
                .getBytes(StandardCharsets.UTF_8);
            // A different existing target is never overwritten: an identical one is kept,
            // a differing one aborts the migration.
            if (entry.oldPath().equals(entry.newPath()) || !Files.exists(target)) {
                changes.add(new LegacyMigrationJournal.Change(entry.newPath(), replacement));
            } else if (!LegacyMigrationJournal.read(target).equals(entry.currentDefinition())) {
                throw new IOException("Existing target conflicts with proven legacy quest; both retained: " + target);
            }
            // Deleting the old file is staged only for moved paths, and only after the target was
            // staged or found identical.
            if (!entry.oldPath().equals(entry.newPath()))
                changes.add(new LegacyMigrationJournal.Change(entry.oldPath(), null));
        }
        // Nothing is applied until the loop ends, so any throw above leaves every file unchanged;
        // when no entry qualified, apply is not called.
        if (!changes.isEmpty()) LegacyMigrationJournal.apply(directory, JOURNAL, changes,
            LegacyQuestCatalog.BUNDLE_SHA256, checkpoint);
    }

    /**
     * defaultsVersion is judged on its own: it may be absent, 2.1.2 or 2.1.3, while any other
     * value or a non-primitive fails. Everything else must equal the pinned object under Gson's
     * deep equality.
     */
    static boolean matchesPinnedOld(JsonObject actual, JsonObject pinned) {
        JsonObject copy = actual.deepCopy();
        JsonElement version = copy.remove("defaultsVersion");
        if (version != null && (!version.isJsonPrimitive() || !Set.of("2.1.2", "2.1.3")
            .contains(version.getAsString()))) return false;
        JsonObject expected = pinned.deepCopy(); expected.remove("defaultsVersion");
        return copy.equals(expected);
    }

    /** True when the file exists inside root and is a catalogued quest path. */
    public static boolean protectsExisting(Path root, Path file) {
        // Both paths are made absolute and normalised, so startsWith compares the locations after
        // resolving dot segments.
        Path base = root.toAbsolutePath().normalize();
        Path target = file.toAbsolutePath().normalize();
        // Backslashes become slashes so that Windows relative paths can match catalog paths such
        // as quests/....
        return target.startsWith(base) && Files.exists(target)
            && LegacyQuestCatalog.knownPath(base.relativize(target).toString().replace('\\', '/'));
    }
}
