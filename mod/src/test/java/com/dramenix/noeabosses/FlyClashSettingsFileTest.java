/*
 * Checks that the vanilla-mob Fly Clash setting made by command is written to a JSON file in the
 * Forge config directory. The setting must survive a reset of the in-memory settings, and a file
 * holding broken JSON must leave the counters off.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.loading.FMLPaths;

class FlyClashSettingsFileTest {
    private final Path file = FMLPaths.CONFIGDIR.get().resolve("noeabosses-fly-clash.json");

    @AfterEach
    void backToTheDefault() throws Exception {
        // Deleting the file and resetting returns each test to the default, with counters off.
        Files.deleteIfExists(file);
        FlyClashSettings.reset();
    }

    @Test
    void theSettingIsKeptInTheConfigFileAcrossARestart() throws Exception {
        assertTrue(GameSession.play("/noea fly_clash vanilla_mobs on")
                .contains("Vanilla mob Fly Clash counters are now enabled."));
        assertTrue(Files.readString(file, StandardCharsets.UTF_8).contains("\"allowVanillaMobCounters\": true"));

        // Reset drops the in-memory value, so the enabled reply after it must come from the file.
        FlyClashSettings.reset();
        assertTrue(GameSession.play("/noea fly_clash vanilla_mobs")
                .contains("Vanilla mob Fly Clash counters are enabled."));
    }

    @Test
    void aMissingOrUnreadableFileLeavesVanillaCountersOff() throws Exception {
        // Broken JSON is written before the reset, and the query must report the counters as
        // disabled.
        Files.writeString(file, "{ not json", StandardCharsets.UTF_8);
        FlyClashSettings.reset();
        assertTrue(GameSession.play("/noea fly_clash vanilla_mobs")
                .contains("Vanilla mob Fly Clash counters are disabled."));
    }
}
