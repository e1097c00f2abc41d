package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** Behind DragonMineZ's shoulder camera the game's crosshair gives way to the mod's four-bar reticle at the aimed point; in first person the crosshair is back. */
class ShoulderReticleTest {
    private static final List<String> CROSSHAIR = List.of("blit minecraft:textures/gui/icons.png 15x15 at 206,112");

    @Test
    void theShoulderCameraShowsTheReticleInPlaceOfTheCrosshair() {
        Main session = GameSession.get();
        assertEquals(CROSSHAIR, aim(session.hud()));
        GameSession.play("!key F5");
        try {
            List<String> reticle = aim(session.hud());
            // The aimed point straight ahead projects to the middle of the 427 by 240 GUI.
            int x = reticle.isEmpty() ? -1 : Integer.parseInt(reticle.get(0).split("[ ,]")[1]);
            assertTrue(x == 213 || x == 214, reticle.toString());
            assertEquals(List.of(
                    "fill " + x + ",115 to " + (x + 1) + ",118 #E0FFFFFF", "fill " + x + ",123 to " + (x + 1) + ",126 #E0FFFFFF",
                    "fill " + (x - 5) + ",120 to " + (x - 2) + ",121 #E0FFFFFF", "fill " + (x + 3) + ",120 to " + (x + 6) + ",121 #E0FFFFFF"), reticle);
        } finally {
            GameSession.play("!key F5");
            GameSession.play("!key F5");
        }
        assertEquals(CROSSHAIR, aim(session.hud()));
    }

    /** The crosshair and the fills the HUD drew. */
    private static List<String> aim(List<String> hud) {
        return hud.stream().filter(line -> line.startsWith("fill ") || line.contains("icons.png 15x15")).toList();
    }
}
