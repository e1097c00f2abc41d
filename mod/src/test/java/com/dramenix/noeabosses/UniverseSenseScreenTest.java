/*
 * Opens the Universe Sense screen through ScreenInput by its key mapping, then checks that the Ki
 * Detection button flips the value SenseMemory reads for the server player, and flips it back on a
 * second click. The screen is closed before and after each test so neither starts or ends with it
 * open.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.UniverseSenseKeys;
import com.dramenix.noeabosses.client.UniverseSenseScreen;
import com.dramenix.noeabosses.sense.SenseMemory;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Scan / Track key mapping, pressed by its name while no key is bound to it, and the screen's detection switch. */
class UniverseSenseScreenTest {
    @BeforeEach
    @AfterEach
    void closeTheScreen() {
        ScreenInput.close();
    }

    @Test
    void theUnboundScanKeyMappingOpensScanAndTrack() {
        // SCAN has no key bound, so ScreenInput.press has to trigger the mapping itself rather
        // than a key code.
        assertEquals(InputConstants.UNKNOWN, UniverseSenseKeys.SCAN.getKey());
        List<String> shown = ScreenInput.press(UniverseSenseKeys.SCAN);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] UniverseSenseScreen: Scan / Track")), shown.toString());
    }

    @Test
    void theDetectionButtonSwitchesDetectionOnTheServer() {
        ServerPlayer player = GameSession.get().player();
        ScreenInput.press(UniverseSenseKeys.SCAN);
        boolean before = SenseMemory.detection(SenseMemory.read(player));
        // The label shows the current state, so it is built from the value read first; starting
        // from Off, the first click targets "Ki Detection: Off" and the second "Ki Detection: On".
        ScreenInput.click("Ki Detection: " + (before ? "On" : "Off"));
        assertEquals(!before, SenseMemory.detection(SenseMemory.read(player)));
        List<String> back = ScreenInput.click("Ki Detection: " + (before ? "Off" : "On"));
        assertEquals(before, SenseMemory.detection(SenseMemory.read(player)));
        // After two clicks the screen must still be open, so toggling does not close it.
        assertTrue(ScreenInput.screen() instanceof UniverseSenseScreen, back.toString());
    }
}
