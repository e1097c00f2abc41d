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
import org.lwjgl.glfw.GLFW;

/** The Scan / Track key, unbound until the player binds it, and the screen's detection switch. */
class UniverseSenseScreenTest {
    @BeforeEach
    void bindTheScanKey() {
        UniverseSenseKeys.SCAN.m_90848_(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F8));
        ScreenInput.close();
    }

    @AfterEach
    void unbind() {
        UniverseSenseKeys.SCAN.m_90848_(InputConstants.UNKNOWN);
        ScreenInput.close();
    }

    @Test
    void theBoundScanKeyOpensScanAndTrack() {
        List<String> shown = ScreenInput.press(UniverseSenseKeys.SCAN);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] UniverseSenseScreen: Scan / Track")), shown.toString());
    }

    @Test
    void theDetectionButtonSwitchesDetectionOnTheServer() {
        ServerPlayer player = GameSession.get().player();
        ScreenInput.press(UniverseSenseKeys.SCAN);
        boolean before = SenseMemory.detection(SenseMemory.read(player));
        ScreenInput.click("Ki Detection: " + (before ? "On" : "Off"));
        assertEquals(!before, SenseMemory.detection(SenseMemory.read(player)));
        List<String> back = ScreenInput.click("Ki Detection: " + (before ? "Off" : "On"));
        assertEquals(before, SenseMemory.detection(SenseMemory.read(player)));
        assertTrue(ScreenInput.screen() instanceof UniverseSenseScreen, back.toString());
    }
}
