/*
 * Builds an old world on disk in a temporary game directory. Its level.dat maps the Gete smithing
 * template to numeric id 900 in the item registry, and its player file holds one such item in slot
 * 0. The test then runs a second game process on that world. It checks that the held item shows as
 * a pattern Gete and that stderr carries a migration receipt naming id 900.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A second launcher opens a world saved while DragonMineZ still registered its Gete smithing template. */
class NativeItemMigrationTest {
    @Test
    void aSavedGeteTemplateIsHeldAsPatternGete(@TempDir Path game) throws Exception {
        Path world = Files.createDirectories(game.resolve("saves/old-world/playerdata"));
        NbtIo.writeCompressed(TagParser.m_129359_("{fml:{Registries:{\"minecraft:item\":{ids:[{K:\"dragonminez:gete_smithing_template\",V:900}]}}}}"),
                game.resolve("saves/old-world/level.dat").toFile());
        // This is the offline-mode UUID for a player named Player, so the second launcher's player
        // loads the inventory written below.
        UUID player = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        NbtIo.writeCompressed(TagParser.m_129359_("{Inventory:[{Slot:0b,id:\"dragonminez:gete_smithing_template\",Count:1b}]}"),
                world.resolve(player + ".dat").toFile());
        // The script line is fed to the launched game, and everything it printed comes back as one
        // string.
        String shown = SecondLauncher.play(game, "!hold 1\n", "--world", "old-world");
        assertTrue(shown.contains("[holding] 1 item.dragonminez.pattern_gete"), shown);
        // A missing receipt line becomes an empty string, so the assertion below fails with an
        // empty message instead of throwing.
        String receipt = Files.readAllLines(game.resolve("stderr.txt")).stream().filter(line -> line.contains("NOEA_ITEM_MIGRATION")).findFirst().orElse("");
        assertTrue(receipt.contains("\"legacyNumericId\":900") && receipt.contains("\"status\":\"REMAP_REQUESTED\""), receipt);
    }
}
