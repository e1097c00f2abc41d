/*
 * Runs each player switch under /noea through GameSession.play and reads the saved state back.
 * Trails, dash aura and pod aura are read through FlightTrailSettings, the dodge sound as a tag on
 * the player, and guide display, eye overlay and absorption consent as fields of V090Data. For
 * trails, the auras, the dodge sound and absorption consent, the bare command run from off turns
 * the switch on. For guide display and eye overlay, the bare command only reports the state. Most
 * tests end with their switch on; the eye overlay and absorption consent tests end with theirs
 * off.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The player's own switches under /noea: each is set, toggled and reported through the command. */
class NoeaPlayerSettingsCommandsTest {
    @BeforeEach
    void settle() {
        Screens.settle();
    }

    /**
     * Looks the player up from the shared session on each call rather than keeping it in a field.
     */
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @Test
    void trailsAreSetAndToggled() {
        assertEquals(List.of("command.noeabosses.trails.disabled"), GameSession.play("/noea trails off"));
        assertFalse(FlightTrailSettings.isEnabled(player()));
        assertEquals(List.of("command.noeabosses.trails.enabled"), GameSession.play("/noea trails"));
        assertTrue(FlightTrailSettings.isEnabled(player()));
    }

    @Test
    void dashAuraIsSetAndToggled() {
        assertEquals(List.of("command.noeabosses.dash_aura.disabled"), GameSession.play("/noea dash_aura off"));
        assertFalse(FlightTrailSettings.isDashAuraEnabled(player()));
        assertEquals(List.of("command.noeabosses.dash_aura.enabled"), GameSession.play("/noea dash_aura"));
        assertTrue(FlightTrailSettings.isDashAuraEnabled(player()));
    }

    @Test
    void podAuraIsSetAndToggled() {
        assertEquals(List.of("Your space pod aura and wake are now off."), GameSession.play("/noea pod_aura off"));
        assertFalse(FlightTrailSettings.isPodAuraEnabled(player()));
        assertEquals(List.of("Your space pod aura and wake are now on."), GameSession.play("/noea pod_aura"));
        assertTrue(FlightTrailSettings.isPodAuraEnabled(player()));
    }

    @Test
    void dodgeSoundIsKeptAsAnOffTagAndToggled() {
        assertEquals(List.of("Ultra Instinct dodge sound disabled for this player."), GameSession.play("/noea dodge_sound off"));
        // Off is stored as the presence of this tag, and turning the sound back on removes it.
        assertTrue(player().m_19880_().contains("noeabosses.ui_dodge_sound.off"));
        assertEquals(List.of("Ultra Instinct dodge sound enabled. It follows the Players volume slider."), GameSession.play("/noea dodge_sound"));
        assertFalse(player().m_19880_().contains("noeabosses.ui_dodge_sound.off"));
    }

    @Test
    void guideDisplayIsSavedAndReported() {
        assertEquals(List.of("Guide display OFF."), GameSession.play("/noea guide display off"));
        assertFalse(V090Data.get(player()).guideDisplayEnabled);
        // Run without on or off, guide display reports OFF and names both forms rather than
        // toggling.
        assertEquals(List.of("Guide display is OFF. Use /noea guide display on or /noea guide display off."), GameSession.play("/noea guide display"));
        GameSession.play("/noea guide display on");
        assertTrue(V090Data.get(player()).guideDisplayEnabled);
    }

    @Test
    void eyeOverlayIsSavedAndReported() {
        assertEquals(List.of("Noea character eye overlay turned ON."), GameSession.play("/noea character eyes on"));
        assertTrue(V090Data.get(player()).eyeOverlayEnabled);
        // The report starts with the state and may go on with more text, so only the prefix is
        // checked.
        assertTrue(GameSession.play("/noea character eyes").get(0).startsWith("Noea character eye overlay is ON."));
        GameSession.play("/noea character eyes off");
        assertFalse(V090Data.get(player()).eyeOverlayEnabled);
    }

    @Test
    void absorptionConsentIsSetAndToggled() {
        assertEquals(List.of("Majin absorption consent is OFF."), GameSession.play("/noea absorption consent off"));
        assertFalse(V090Data.get(player()).absorptionConsent);
        assertEquals(List.of("Majin absorption consent is ON."), GameSession.play("/noea absorption consent"));
        assertTrue(V090Data.get(player()).absorptionConsent);
        // Sets consent off again, so the test ends with it off.
        GameSession.play("/noea absorption consent off");
    }
}
