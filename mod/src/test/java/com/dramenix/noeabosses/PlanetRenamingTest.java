/*
 * Tests renaming a claimed planet through DeepSpaceNetwork.renamePlanet. The name is trimmed and
 * its inner runs of spaces are collapsed, formatted or blank names are refused, and so are
 * non-owners and unclaimed planets. Nothing at all happens when the request comes from outside
 * deep space. Before each test the player's spot is saved, the player is sent to deep space and
 * the planet is claimed under the player's UUID; afterwards the claim is reset and the player is
 * put back. Each rename reads its reply from the next played line.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The owner of a claimed planet renames it from the galaxy map. */
class PlanetRenamingTest {
    /**
     * A fixed name gives the same id on every run, so setup, tests and teardown all address one
     * planet record.
     */
    private static final long PLANET = CanonicalSolarSystem.stableId("Renaming test world");
    private GameSession.Spot home;

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static DeepSpaceSavedData space() {
        return DeepSpaceSavedData.get(player().m_284548_());
    }

    @BeforeEach
    void claimAPlanet() {
        ServerPlayer player = player();
        home = GameSession.Spot.ofPlayer();
        GameSession.toDeepSpace();
        // Records the player's own UUID string as owner; the ownership check in the rename tests
        // compares against this value.
        space().setPlanetStatus(PLANET, 1, "Tester", player.m_20148_().toString(), 0.0D);
    }

    @AfterEach
    void releaseIt() {
        // Resetting the encounter clears the claim and the name, as the unclaimed case shows by
        // reading "" afterwards.
        space().resetPlanetEncounter(PLANET);
        home.put();
        GameSession.play("");
    }

    /**
     * The reply to the rename request shows up only on the next played line, so an empty line is
     * played and its output is returned.
     */
    private static List<String> rename(String name) {
        DeepSpaceNetwork.renamePlanet(PLANET, name);
        return GameSession.play("");
    }

    @Test
    void theOwnerRenamesTheirPlanetWithTheSpacesTidied() {
        // "  New   Vegeta " has its leading and trailing spaces removed and its three inner spaces
        // cut to one, which gives "New Vegeta".
        assertTrue(rename("  New   Vegeta ").contains("Planet renamed to New Vegeta."));
        assertEquals("New Vegeta", space().getPlanetName(PLANET));
    }

    @Test
    void onlyTheOwnerMayRenameAndOnlyToAPlainName() {
        // The leading section sign starts a formatting code, so the whole name is refused; the
        // all-space name below is refused because nothing is left once it is trimmed.
        assertTrue(rename("\u00a7cRed World").contains("Use a name of 1–48 characters without formatting or control characters."));
        assertTrue(rename("   ").contains("Use a name of 1–48 characters without formatting or control characters."));
        // Claiming the planet under another UUID makes the test player a non-owner while the
        // planet stays claimed.
        space().setPlanetStatus(PLANET, 1, "Rival", "00000000-0000-0000-0000-000000000001", 0.0D);
        assertTrue(rename("Stolen World").contains("Only the planet's current owner can rename it."));
        space().resetPlanetEncounter(PLANET);
        // After the reset nobody owns the planet, and the request is refused with the same owner
        // message.
        assertTrue(rename("Unclaimed World").contains("Only the planet's current owner can rename it."));
        // None of the refused requests wrote a name, so the planet still reads "".
        assertEquals("", space().getPlanetName(PLANET));
    }

    @Test
    void aPlanetIsNotRenamedAwayFromTheGalaxyMap() {
        // Moves the player out of deep space into another server level before sending the rename.
        player().m_8999_(GameSession.get().server().m_129880_(Level.f_46429_), 0.5D, 80.0D, 0.5D, 0.0F, 0.0F);
        // Lines that start with "<" are dropped; nothing else may be shown, so the request gets no
        // reply at all and the name stays "".
        assertEquals(List.of(), rename("Earthside Name").stream().filter(line -> !line.startsWith("<")).toList());
        assertEquals("", space().getPlanetName(PLANET));
    }
}
