/*
 * Uses a Treasure Locator from the main hand and checks the reveal in three ways: the shown
 * message, TreasurePlanetService's reveal state, and whether GalaxyCatalog's survey from the
 * player's navigation origin lists the planet's id. Setup records the held stack; teardown puts it
 * back and removes the NoeaTreasureRevealUntil tag, so a reveal from one test does not carry into
 * the other.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A Treasure Locator used by the player reveals the Treasure Planet on the galaxy map. */
class TreasureLocatorTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    /**
     * Restored in teardown because use() replaces the main-hand stack.
     */
    private ItemStack held;

    @BeforeEach
    void rememberTheHand() {
        held = player().m_21120_(InteractionHand.MAIN_HAND);
    }

    @AfterEach
    void putItAway() {
        player().m_8061_(EquipmentSlot.MAINHAND, held);
        player().getPersistentData().m_128473_("NoeaTreasureRevealUntil");
        GameSession.play("");
    }

    private static List<String> use(ItemStack locator) {
        player().m_8061_(EquipmentSlot.MAINHAND, locator);
        // The item's use is called directly on the server player, then one line is played so its
        // messages are shown.
        locator.m_41720_().m_7203_(player().m_9236_(), player(), InteractionHand.MAIN_HAND);
        return GameSession.play("");
    }

    private static boolean onTheMap() {
        return GalaxyCatalog.survey(player(), GalaxyNavigationService.origin(player())).stream()
                .anyMatch(node -> node.body().id() == TreasurePlanetData.ID);
    }

    @Test
    void thisWorldsLocatorRevealsTheTreasurePlanetForFiveMinutes() {
        // Starting hidden shows that the later true comes from this use.
        assertFalse(onTheMap());
        ItemStack locator = TreasurePlanetService.key(TreasurePlanetData.get(player().m_284548_()));
        List<String> shown = use(locator);
        assertTrue(shown.contains("Treasure Planet revealed in your Galaxy Atlas for 5 minutes. Use the locator again to renew its signal."
                + " Fly closer if it is beyond your pod's route range."), shown.toString());
        assertTrue(TreasurePlanetService.revealed(player()));
        // Any remaining time over 5000 passes; the exact length is not checked.
        assertTrue(TreasurePlanetService.revealRemaining(player()) > 5_000);
        assertTrue(onTheMap());
    }

    @Test
    void aLocatorFromAnotherWorldRevealsNothing() {
        ItemStack foreign = TreasurePlanetService.key(TreasurePlanetData.get(player().m_284548_()));
        // The TreasureWorld tag gets a name-based UUID from a fixed text, so the stack matches a
        // valid locator except for its world id.
        foreign.m_41784_().m_128362_("TreasureWorld", UUID.nameUUIDFromBytes("another world".getBytes()));
        List<String> shown = use(foreign);
        // The refusal comes as an action-bar line, and neither the reveal state nor the map
        // changes.
        assertTrue(shown.contains("[action bar] The gate requires a Treasure Locator from this world."), shown.toString());
        assertFalse(TreasurePlanetService.revealed(player()));
        assertFalse(onTheMap());
    }
}
