/*
 * Tests a second player joined to the console's world. Each test joins someone in a `try` and
 * always removes him in `finally`. The first test has Bob create a Saiyan through his own creation
 * screen, then checks that the console's race and screen are unchanged, that command replies reach
 * only Bob, and that plain text becomes his chat. The second has Gohan press keys and open screens
 * while the console's player walks, and checks that the console's movement, camera and raid screen
 * follow only its own input.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;

/** A second player joined to the console's world, as on a LAN world: its lines, its own client and screen, and what it alone is sent. */
class SecondPlayerTest {
    @Test
    void aJoinedPlayerCreatesItsOwnCharacterOnTheScreenItWasSent() {
        // The console's current screen is captured, so the test can show Bob's confirmation closed
        // only his screen.
        Screen consoleScreen = GameSession.get().minecraft().f_91080_;
        String consoleRace = BodySwapService.stats(GameSession.get().player()).getCharacter().getRace();
        GameSession.get().join("Bob");
        try {
            ServerPlayer bob = GameSession.get().server().m_6846_().m_11255_("Bob");
            GameSession.play("@Bob !click saiyan");
            List<String> shown = GameSession.play("@Bob !click Confirm");
            assertTrue(shown.contains("[Bob] [screen closed]"), shown.toString());
            assertEquals("saiyan", BodySwapService.stats(bob).getCharacter().getRace());
            // The console player's race read before the join is unchanged after Bob picks Saiyan.
            assertEquals(consoleRace, BodySwapService.stats(GameSession.get().player()).getCharacter().getRace());
            assertEquals(consoleScreen, GameSession.get().minecraft().f_91080_);

            shown = GameSession.play("@Bob /noeaswap revoke");
            // Only lines mentioning consent are kept, so unrelated lines do not fail the
            // comparison; the reply appears once, under Bob's name.
            assertEquals(List.of("[Bob] Body exchange consent withdrawn."), shown.stream().filter(line -> line.contains("consent")).toList());
            // A line without a command or key prefix is sent as Bob's chat.
            assertTrue(GameSession.play("@Bob hello").contains("<Bob> hello"));
        } finally {
            GameSession.get().leave("Bob");
        }
    }

    @Test
    void theJoinedPlayersKeysAndScreensAreItsOwn() {
        Minecraft console = GameSession.get().minecraft();
        ServerPlayer player = GameSession.get().player();
        GameSession.Spot spot = GameSession.Spot.ofPlayer();
        GameSession.get().join("Gohan");
        try {
            GameSession.createSaiyan("Gohan");
            // The console holds W while Gohan presses F5 and opens the raid screen, so both
            // players give input during the same advance.
            GameSession.play("!keydown W");
            GameSession.play("@Gohan !key F5");
            GameSession.play("@Gohan /noearaid");
            double x = player.m_20185_(), z = player.m_20189_();
            // One advance applies the held key, and the player must then be more than 2 blocks
            // from where x and z were read.
            GameSession.play("");
            assertTrue(Math.hypot(player.m_20185_() - x, player.m_20189_() - z) > 2.0D, "the console's player walks on");
            // Gohan's F5 leaves the console's camera in first person.
            assertEquals(CameraType.FIRST_PERSON, console.f_91066_.m_92176_());
            GameSession.play("!keyup W");

            GameSession.play("/noearaid");
            Screen raid = console.f_91080_;
            GameSession.play("@Gohan !click Close");
            GameSession.play("@Gohan /noearaid");
            // Gohan closing and reopening his own raid screen leaves the console's raid screen
            // open.
            assertEquals(raid, console.f_91080_);
        } finally {
            GameSession.get().leave("Gohan");
            ScreenInput.close();
            spot.put();
        }
    }
}
