/*
 * Tests LegacyMigrationJournal.apply against a temporary root. In one test a run stops partway
 * through its changes and a later catalog migration finishes it. In the other, a change that
 * points outside the root gets the run refused before any write. apply takes the root, a journal
 * folder name, the changes, a digest and a callback that receives a path; when that callback
 * throws, apply fails with an IOException.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyMigrationJournalTest {
    @TempDir
    Path temp;

    @Test
    void anInterruptedJournalIsFinishedByTheNextCatalogMigration() throws IOException {
        Files.writeString(temp.resolve("old.json"), "{}");
        // A write of quests/new.json is listed before old.json, whose null content stands for
        // removal, since old.json is gone once the journal is finished.
        List<LegacyMigrationJournal.Change> changes = List.of(
            new LegacyMigrationJournal.Change("quests/new.json", "{\"id\":1}".getBytes(StandardCharsets.UTF_8)),
            new LegacyMigrationJournal.Change("old.json", null));
        assertThrows(IOException.class, () -> LegacyMigrationJournal.apply(temp, LegacyQuestCatalogMigration.JOURNAL,
            changes, LegacyQuestCatalog.BUNDLE_SHA256, path -> { throw new IOException("stopped at " + path); }));
        // The first change is already on disk when the callback stops the run, so the journal is
        // left mid-run.
        assertEquals("{\"id\":1}", Files.readString(temp.resolve("quests/new.json")));
        // The journal is finished even with the migration switched off.
        LegacyQuestCatalogMigration.migrate(temp, true, true, false);
        assertFalse(Files.exists(temp.resolve("old.json")));
        Path journal = temp.resolve(LegacyQuestCatalogMigration.JOURNAL + "/journal.json");
        assertEquals("COMPLETE", LegacyMigrationJournal.read(journal).get("status").getAsString());
        // Once the journal is COMPLETE, a run under a different digest is refused, even with no
        // changes.
        assertThrows(IOException.class, () -> LegacyMigrationJournal.apply(temp, LegacyQuestCatalogMigration.JOURNAL,
            List.of(), "another-digest", path -> { }));
    }

    @Test
    void aChangeOutsideTheRootStopsTheRunBeforeAnythingIsWritten() throws IOException {
        Path root = Files.createDirectories(temp.resolve("root"));
        List<LegacyMigrationJournal.Change> changes = List.of(
            new LegacyMigrationJournal.Change("inside.json", new byte[] {1}),
            new LegacyMigrationJournal.Change("../outside.json", new byte[] {2}));
        // The run fails on ../outside.json, and the checks below find nothing written: no escaped
        // file, no earlier inside.json, not even the journal folder, so every path is checked
        // before the first write.
        assertThrows(IOException.class, () -> LegacyMigrationJournal.apply(root, "journal", changes, "d", path -> { }));
        assertFalse(Files.exists(temp.resolve("outside.json")));
        assertFalse(Files.exists(root.resolve("inside.json")));
        assertFalse(Files.exists(root.resolve("journal")));
    }
}
