/*
 * Checks death and respawn when the saved respawn point is a planet spot with no bed. The test
 * kills the player, reads the death screen from the output, clicks respawn and checks the new
 * player entity. The new player must be alive and in the overworld, and its respawn dimension must
 * be reset there. The starting spot is put back at the end.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** A player who dies sees the death screen; its respawn button brings a new body back, and a planet bed that no longer stands is forgotten first. */
class PlayerDeathTest {
    @Test
    void aSlainPlayerRespawnsAtTheWorldSpawnWhenThePlanetBedIsGone() {
        Screens.settle();
        ServerPlayer slain = GameSession.get().player();
        GameSession.Spot spot = GameSession.Spot.ofPlayer();
        // Sets a forced respawn point on the planet surface at 40, 80, 40, where no bed stands, so
        // respawning has to fall back.
        slain.m_9158_(DeepSpaceTravel.PLANET_SURFACE, new BlockPos(40, 80, 40), 0.0F, true, false);
        List<String> shown = GameSession.play("/kill @s");
        // The screen output lists the title key and then, indented, its buttons in brackets, so
        // the respawn button must appear right after the title.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] DeathScreen: deathScreen.title\n  [deathScreen.respawn]")), shown.toString());

        ScreenInput.click("deathScreen.respawn");
        // Respawning replaces the ServerPlayer object, so the player is fetched again and must not
        // be the slain one.
        ServerPlayer revived = GameSession.get().player();
        assertNotSame(slain, revived);
        assertTrue(revived.m_6084_());
        assertNull(ScreenInput.screen());
        assertEquals(Level.f_46428_, revived.m_9236_().m_46472_());
        // The respawn dimension has also gone back to the overworld, so the planet point was
        // cleared and did not just fail to apply.
        assertEquals(Level.f_46428_, revived.m_8963_());
        // The client's player x matches the server's, so the respawn reached the client.
        assertEquals(revived.m_20185_(), GameSession.get().minecraft().f_91074_.m_20185_());
        spot.put();
    }
}
