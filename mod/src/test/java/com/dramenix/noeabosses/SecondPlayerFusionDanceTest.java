/*
 * Drives a full Fusion Dance between the console's player and a joined Trunks in one test. First
 * the player buys the Fusion skill and Trunks is trained to a higher saga's power, then both
 * select Fusion on the actions wheel. The power-up is tried three times: under a tight server
 * threshold it is refused, under the restored config the pair fuses, and a test command then makes
 * the fusion split on its timer. `powerUp` and `letGo` press and release the same key for both
 * players, and every attempt is followed by `letGo` so the next one starts from a fresh press. The
 * `finally` block puts back the config file, stats, persistent data and inventory even when an
 * assertion fails.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** DragonMineZ's Fusion Dance between two players who select Fusion on the actions wheel and power up side by side: refused over the configured power gap, staged and then fused, and apart again when its timer runs out. */
class SecondPlayerFusionDanceTest {
    /**
     * Key name of the ACTION binding; both players hold it to power up.
     */
    private static final String POWER_KEY = KeyBinds.ACTION.m_90860_();

    @Test
    void aFusionDanceIsRefusedOverThePowerGapFusesThePairAndEndsOnItsTimer() throws IOException {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        CompoundTag data = player.getPersistentData().m_6426_();
        List<ItemStack> inventory = HeldItem.remember();
        Path config = ConfigManager.root().resolve("serverconfig").resolve("general.json");
        // A null marks that no settings file existed, which makes `restoreConfig` delete the
        // written file instead of rewriting it.
        byte[] configured = Files.exists(config) ? Files.readAllBytes(config) : null;
        GameSession.get().join("Trunks");
        try {
            ServerPlayer trunks = GameSession.createSaiyan("Trunks");
            StatsData trunksStats = BodySwapService.stats(trunks);
            stats.getCharacter().setRace("saiyan");
            stats.getStatus().setHasCreatedCharacter(true);
            // Trunks is placed 2 blocks along x from the player so the pair stands side by side.
            trunks.m_6021_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
            // The player trains to a Saiyan saga's power, with training points to buy the Fusion skill on the skills menu; Trunks trains far beyond.
            HeldItem.use(new ItemStack(DevItems.DEV_POWER_SAIYAN_SAGA.get()));
            GameSession.play("!key " + KeyBinds.MENU.m_90860_());
            ScreenInput.click("gui.dragonminez.skills");
            ScreenInput.click("skill.dragonminez.fusion");
            ScreenInput.close();
            assertTrue(stats.getSkills().getSkillLevel("fusion") > 0);
            GameSession.play("/give Trunks noeabosses:dev_power_buu_saga");
            GameSession.play("@Trunks !hold 1");
            GameSession.play("@Trunks !use");
            // The empty prefix sends the keys and clicks as the console's player, and the second
            // entry sends them as Trunks, so both select Fusion.
            for (String who : List.of("", "@Trunks ")) {
                GameSession.play(who + "!key " + KeyBinds.ACTION_RADIAL.m_90860_());
                GameSession.play(who + "!click dmz.radial.actions");
                GameSession.play(who + "!click dmz.radial.action_mode.fusion");
            }

            Files.createDirectories(config.getParent());
            // Writes a settings file holding only a 0.5 Metamoru threshold and has the mod
            // validate it. With it in force, the gap between the saga-trained player and the
            // Buu-saga Trunks is refused.
            Files.writeString(config, "{\"gameplay\": {\"metamoruFusionThreshold\": 0.5}}");
            GameSession.play("/noea v095 validate");
            List<String> shown = powerUp();
            assertTrue(shown.contains("Your powers are too far apart for a Metamoru fusion."), shown.toString());
            assertFalse(stats.getStatus().isFused() || trunksStats.getStatus().isFused());
            // Both keys are released so the next attempt starts with a new key-down.
            letGo();

            // Puts the earlier settings back and validates again before the second attempt, so
            // this time the threshold from the test's own file no longer applies.
            restoreConfig(config, configured);
            shown = powerUp();
            assertTrue(shown.contains("Fusion Dance validated. Server-owned formation started; hold consent and equipment until contact."), shown.toString());
            // Advances the game at most 10 times and stops early once Trunks is fused; every line
            // seen is kept for the failure message.
            for (int line = 0; line < 10 && !trunksStats.getStatus().isFused(); line++) shown.addAll(GameSession.play(""));
            assertTrue(stats.getStatus().isFused() && stats.getStatus().isFusionLeader() && trunksStats.getStatus().isFused(), shown.toString());
            letGo();

            // A test command arranges the timed split. The loop then advances until the player is
            // neither fused nor in fusion recovery, giving up after 10 advances.
            GameSession.play("/noea test fusion timed_split 1");
            for (int line = 0; line < 10 && (stats.getStatus().isFused() || V090Data.getOrMigrate(player).fusionRecovery); line++) shown.addAll(GameSession.play(""));
            assertFalse(stats.getStatus().isFused() || trunksStats.getStatus().isFused() || V090Data.getOrMigrate(player).fusionRecovery, shown.toString());
        } finally {
            // Runs whether or not an assertion failed, so Trunks leaves and the config, stats,
            // persistent data, inventory and screen are all put back.
            letGo();
            restoreConfig(config, configured);
            GameSession.get().leave("Trunks");
            GameSession.play("/noea test fusion cooldown_reset");
            stats.load(before);
            GameSession.putBackPersistentData(data);
            HeldItem.restore(inventory);
            ScreenInput.close();
        }
    }

    /** Trunks holds the power-up key, then the player, who finishes charging last and leads; returns what the player saw. */
    private static List<String> powerUp() {
        // Trunks presses first, so the player's press is the one that completes the charge.
        GameSession.play("@Trunks !keydown " + POWER_KEY);
        // The player's lines are copied into a mutable list, because the caller appends later
        // advances to it.
        return new ArrayList<>(GameSession.play("!keydown " + POWER_KEY));
    }

    private static void letGo() {
        // Releases the key for the player and then for Trunks; it is also called from `finally`
        // after a fusion attempt may already have released them.
        GameSession.play("!keyup " + POWER_KEY);
        GameSession.play("@Trunks !keyup " + POWER_KEY);
    }

    /** The server's settings file as it was, read again by the mod's validation command. */
    private static void restoreConfig(Path config, byte[] configured) throws IOException {
        // A null means the file did not exist before the test, so it is removed rather than
        // written empty.
        if (configured == null) Files.deleteIfExists(config);
        else Files.write(config, configured);
        GameSession.play("/noea v095 validate");
    }
}
