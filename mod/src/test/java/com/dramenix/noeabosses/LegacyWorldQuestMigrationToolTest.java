/*
 * Checks that the world quest migration tool refuses to start a clone in three cases: no pinned
 * catalog, a wrong jar, and a destination inside the world. world() builds the smallest source
 * these need, a folder holding a level.dat with only a LevelName. After the first two refusals the
 * clone folder must not exist.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyWorldQuestMigrationToolTest {
    @TempDir
    Path temp;

    /**
     * Writes a root compound with a Data compound inside it, through NbtIo, into a fresh world
     * folder under the temp root.
     */
    private Path world() throws IOException {
        Path world = Files.createDirectories(temp.resolve("world"));
        CompoundTag data = new CompoundTag();
        data.m_128359_("LevelName", "test");
        CompoundTag level = new CompoundTag();
        level.m_128365_("Data", data);
        try (OutputStream output = Files.newOutputStream(world.resolve("level.dat"))) {
            NbtIo.m_128947_(level, output);
        }
        return world;
    }

    @Test
    void withoutThePinnedCatalogNoCloneIsStarted() throws IOException {
        Path world = world(), clone = temp.resolve("clone");
        // The pinned quest catalog is not bundled, so its digest check fails before any copy.
        assertThrows(LinkageError.class, () -> LegacyWorldQuestMigrationTool.migrateClone(
            world, clone, LegacyQuestIdMigration.SOURCE_SHA256, "snap-1"));
        assertFalse(Files.exists(clone));
    }

    @Test
    void refusesAJarOtherThanThePinnedOne() throws IOException {
        Path world = world(), clone = temp.resolve("clone");
        Path jar = Files.write(temp.resolve("other.jar"), new byte[] {'P', 'K', 3, 4});
        // main passes the wrong jar on, and the refusal message names the pinned 2.1.3 jar hash.
        IOException refused = assertThrows(IOException.class, () -> LegacyWorldQuestMigrationTool.main(
            new String[] {world.toString(), clone.toString(), jar.toString(), "snap-1"}));
        assertTrue(refused.getMessage().contains("Pinned 2.1.3 JAR hash"));
        assertFalse(Files.exists(clone));
    }

    @Test
    void refusesADestinationInsideTheSource() throws IOException {
        Path world = world();
        // The clone path lies inside the world itself, and the message names the non-nested rule.
        IOException refused = assertThrows(IOException.class, () -> LegacyWorldQuestMigrationTool.migrateClone(
            world, world.resolve("clone"), LegacyQuestIdMigration.SOURCE_SHA256, "snap-1"));
        assertTrue(refused.getMessage().contains("non-nested"));
    }
}
