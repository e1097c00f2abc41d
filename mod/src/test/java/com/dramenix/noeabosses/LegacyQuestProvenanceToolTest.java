/*
 * Covers the provenance marking of a legacy quest payload and the guards on
 * LegacyQuestProvenanceTool's command line. main takes the input file, output file, jar path and
 * snapshot id in that order. The refusal tests pass a jar that is wrong or missing and check that
 * no output is created or changed.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyQuestProvenanceToolTest {
    /**
     * One quest record in SNBT form, parsed directly in the first test and written as the input
     * file in the others.
     */
    private static final String PAYLOAD =
        "{migratedFor:\"2.1.3\",quests:[{questId:\"saiyan_saga:2\",status:\"SUCCESS\",rewards:{\"0\":1b}}]}";

    @TempDir
    Path temp;

    @Test
    void marksTheParsedPayloadWithItsDigestAndSnapshot() {
        // The step the tool runs once the jar's hash is known; only the pinned 2.1.3 jar gets here.
        CompoundTag source = TagParser.m_129359_(PAYLOAD);
        // markLegacySource adds a compound under PROVENANCE holding the snapshot id, the payload
        // digest and a catalogScopeVerified flag, which stays false here.
        CompoundTag marked = LegacyQuestIdMigration.markLegacySource(source, LegacyQuestIdMigration.SOURCE_SHA256, "snap-1");
        // Printing the marked tag and parsing it again must give an equal tag, so the mark
        // survives being written out as SNBT.
        CompoundTag written = TagParser.m_129359_(marked.toString());
        CompoundTag marker = written.m_128469_(LegacyQuestIdMigration.PROVENANCE);
        assertEquals(marked, written);
        assertEquals("snap-1", marker.m_128461_("offlineSnapshotId"));
        // The recorded digest is that of the source tag as given, the same value
        // LegacyQuestIdMigration.digest returns for it.
        assertEquals(LegacyQuestIdMigration.digest(source), marker.m_128461_("payloadSha256"));
        assertFalse(marker.m_128471_("catalogScopeVerified"));
    }

    @Test
    void refusesAJarOtherThanThePinnedOneAndWritesNothing() throws Exception {
        Path input = Files.writeString(temp.resolve("in.snbt"), PAYLOAD);
        Path jar = Files.write(temp.resolve("other.jar"), new byte[] {'P', 'K', 3, 4});
        Path output = temp.resolve("out.snbt");
        assertThrows(IllegalArgumentException.class, () -> LegacyQuestProvenanceTool.main(
            new String[] {input.toString(), output.toString(), jar.toString(), "snap-1"}));
        assertFalse(Files.exists(output));
    }

    @Test
    void neverOverwritesAnExistingOutput() throws Exception {
        Path input = Files.writeString(temp.resolve("in.snbt"), PAYLOAD);
        Path output = Files.writeString(temp.resolve("out.snbt"), "kept");
        // The first call names an existing output and the second names the input itself as output.
        // Both are refused, and neither the kept output nor the input changes.
        assertThrows(IllegalArgumentException.class, () -> LegacyQuestProvenanceTool.main(
            new String[] {input.toString(), output.toString(), "missing.jar", "snap-1"}));
        assertThrows(IllegalArgumentException.class, () -> LegacyQuestProvenanceTool.main(
            new String[] {input.toString(), input.toString(), "missing.jar", "snap-1"}));
        assertEquals("kept", Files.readString(output, StandardCharsets.UTF_8));
        assertTrue(Files.readString(input).startsWith("{migratedFor"));
    }
}
