/*
 * Drives a Noea raid end to end through the raid screen and checks the DragonMineZ raid running
 * underneath it. The running() helper finds that raid in the server's saved raid data by
 * participant. One test kills the boss round after round until the win line appears. The other
 * lets the raid run and then leaves it. Before each test the character is marked created and
 * alive, and the held items are remembered. Afterwards the party leaves, the created flag and
 * items are put back and the screen closes.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidSavedData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** A Noea raid runs on DragonMineZ's raid: starting it starts a native raid that spawns the boss under a boss bar and is won or ends with the attempt. */
class NativeRaidTest {
    private ServerPlayer player;
    private StatsData stats;
    /**
     * The created flag as it was before the test, written back in leave().
     */
    private boolean created;
    private List<ItemStack> inventory;

    @BeforeEach
    void createACharacter() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        created = stats.getStatus().isHasCreatedCharacter();
        inventory = HeldItem.remember();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
    }

    @AfterEach
    void leave() {
        // Leaving ends any raid still running, so a failed test does not leave one for the next.
        GameSession.play("/noearaid leave");
        stats.getStatus().setHasCreatedCharacter(created);
        HeldItem.restore(inventory);
        ScreenInput.close();
    }

    @Test
    void aStartedNoeaRaidSpawnsItsBossUnderABossBarAndIsWon() {
        List<String> shown = start();
        Raid raid = running();
        assertNotNull(raid, shown.toString());
        List<String> won = List.of();
        // Up to 600 game rounds, stopping as soon as the latest round's output holds the win line.
        for (int line = 0; line < 600 && !won.contains("The raid is won!"); line++) {
            for (Entity entity : player.m_284548_().m_8583_()) {
                // Each round hits every RaidBrolyEntity in the level for 1.0E6 damage, which
                // drives the boss through its phases.
                if (entity instanceof RaidBrolyEntity broly) broly.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 1.0E6F);
            }
            // won holds only this round's lines, while shown gathers all of them for the boss bar
            // checks.
            won = GameSession.play("");
            shown.addAll(won);
        }
        // The bar's progress falls with each hit, and its name turns to the next phase.
        assertTrue(shown.contains("[boss bar] Legendary Broly • Standard • Phase 1 (100%)"), shown.toString());
        // Only the prefix is matched because the percentage in the phase 2 bar varies.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[boss bar] Legendary Broly • Standard • Phase 2 (")), shown.toString());
        // Checked against the final round alone, the one whose output contained the win line.
        assertTrue(won.contains("Noea raid rewards granted to eligible contributors."), won.toString());
        assertTrue(raid.isFinished());
    }

    @Test
    void aNoeaRaidThatItsPartyLeavesEndsItsNativeRaid() {
        start();
        Raid raid = running();
        // Fifteen idle rounds must leave the raid unfinished, so its ending after the leave
        // command comes from the leave.
        for (int line = 0; line < 15; line++) GameSession.play("");
        assertFalse(raid.isFinished());
        GameSession.play("/noearaid leave");
        assertTrue(raid.isFinished());
    }

    private List<String> start() {
        GameSession.play("/noearaid");
        // Copied into an ArrayList because callers append further output to it.
        List<String> shown = new ArrayList<>(ScreenInput.click("Create Standard raid"));
        shown.addAll(ScreenInput.click("Start raid • lock party"));
        return shown;
    }

    private Raid running() {
        // Returns the first unfinished raid that lists the player, or null when there is none.
        for (Raid raid : RaidSavedData.get(player.f_8924_).getRaids()) if (!raid.isFinished() && raid.hasParticipant(player.m_20148_())) return raid;
        return null;
    }
}
