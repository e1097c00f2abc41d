/*
 * Drives the client's screens through ScreenInput against the shared GameSession player, then
 * checks the DeepSpaceSavedData that the atlas and the rename screen act on. Each test starts and
 * ends with no screen open. Afterwards the owned planet's encounter record is reset, so the status
 * and name a test gives it do not leak into later tests.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DeepSpaceKeyMappings;
import com.dramenix.noeabosses.client.GalaxyClientState;
import com.dramenix.noeabosses.client.PlanetRenameScreen;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The galaxy map key, the atlas's survey on opening, and the planet rename screen. */
class GalaxyAtlasScreenTest {
    /**
     * Two distinct planet ids: only OWNED is ever given an owner, in the rename test, while
     * UNOWNED is never written, so its name stays empty.
     */
    private static final long OWNED = 7_305_001L;
    private static final long UNOWNED = 7_305_002L;
    private ServerPlayer player;
    private DeepSpaceSavedData world;

    @BeforeEach
    void setUp() {
        player = GameSession.get().player();
        world = DeepSpaceSavedData.get(player.m_284548_());
        ScreenInput.close();
    }

    @AfterEach
    void tearDown() {
        world.resetPlanetEncounter(OWNED);
        ScreenInput.close();
    }

    @Test
    void theMapKeyOpensTheAtlasAndItsSurveyComesBack() {
        // Cleared first so that the non-null check below can only pass if this press brought the
        // survey back.
        GalaxyClientState.state = null;
        List<String> shown = ScreenInput.press(DeepSpaceKeyMappings.GALAXY_MAP);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] GalaxyMapScreen: Noea Galaxy Atlas")), shown.toString());
        assertNotNull(GalaxyClientState.state);
    }

    @Test
    void savingANameRenamesThePlanetTheOwnerHolds() {
        // Makes the session player OWNED's owner, stored as its m_20148_() in text, because only
        // the current owner may rename the planet.
        world.setPlanetStatus(OWNED, 2, "Tester", player.m_20148_().toString(), 0D);
        GameSession.get().minecraft().m_91152_(new PlanetRenameScreen(null, OWNED, ""));
        // Leading, trailing and repeated spaces are typed on purpose: the name must be saved
        // trimmed and single-spaced as "New Vegeta".
        ScreenInput.type("  New   Vegeta ");
        List<String> shown = ScreenInput.click("Save name");
        assertTrue(shown.contains("Planet renamed to New Vegeta."), shown.toString());
        assertEquals("New Vegeta", world.getPlanetName(OWNED));
    }

    @Test
    void aPlanetOwnedByNoOneKeepsItsName() {
        // UNOWNED never had a status set, so the save is refused and the stored name stays the
        // empty string.
        GameSession.get().minecraft().m_91152_(new PlanetRenameScreen(null, UNOWNED, ""));
        ScreenInput.type("Mine Now");
        List<String> shown = ScreenInput.click("Save name");
        assertTrue(shown.contains("Only the planet's current owner can rename it."), shown.toString());
        assertEquals("", world.getPlanetName(UNOWNED));
    }
}
