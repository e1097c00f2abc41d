package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.dramenix.noeabosses.client.UniverseEffectsScreen;
import com.dragonminez.client.util.KeyBinds;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's actions wheel carries the Universe entries in its ki actions branch. */
class KiActionsRadialTest {
    @AfterEach
    void close() {
        ScreenInput.close();
    }

    @Test
    void universeEffectsInTheKiActionsOpensItsScreen() {
        ScreenInput.close();
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.ki_actions");
        ScreenInput.click("Universe effects");
        assertInstanceOf(UniverseEffectsScreen.class, ScreenInput.screen());
    }
}
