/*
 * Drives the action radial menu through ScreenInput key presses and clicks. The tests check that
 * the ki actions submenu opens the Universe effects screen, and that a Majin sees the tail entry
 * second in the actions submenu. The second test changes the player's race and restores it
 * afterwards.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.UniverseEffectsScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's actions wheel with the mod's entries: the Universe ones in its ki actions, the Majin tail in its actions. */
class ActionsRadialTest {
    @AfterEach
    void close() {
        ScreenInput.close();
    }

    @Test
    void universeEffectsInTheKiActionsOpensItsScreen() {
        // Closing first ensures the key press starts from no open screen.
        ScreenInput.close();
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.ki_actions");
        ScreenInput.click("Universe effects");
        assertInstanceOf(UniverseEffectsScreen.class, ScreenInput.screen());
    }

    @Test
    void aMajinHasTheTailSecondInTheActions() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        String race = stats.getCharacter().getRace();
        try {
            // The race change is pushed to the client with StatsSyncS2C, and the finally block
            // restores and resyncs the original race so later tests see it unchanged.
            stats.getCharacter().setRace("majin");
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.close();
            ScreenInput.press(KeyBinds.ACTION_RADIAL);
            List<String> shown = ScreenInput.click("dmz.radial.actions");
            // If no dump line starts with the screen header, the whole list text is used, so the
            // assertion message still shows what was displayed.
            String screen = shown.stream().filter(line -> line.startsWith("[screen] RadialMenuScreen")).findFirst().orElse(shown.toString());
            assertTrue(screen.split("\n")[2].trim().startsWith("[gui.noeabosses.majin_tail."), screen);
        } finally {
            stats.getCharacter().setRace(race);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        }
    }
}
