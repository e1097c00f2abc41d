/*
 * Drives the deep-space items through a live game session: a blank Treasure Locator, the Super
 * Dragon Ball radar's scope, the Moon Restoration Wish and the Super Shenron summoning item. Every
 * test works on the one shared session player. Setup snapshots the Moon's destroyed flag, the
 * inventory, the player's spot and an ability flag, and teardown puts each of them back. Items are
 * used from the hand through HeldItem.use, which returns the lines shown. They can also be placed
 * in an inventory slot, and GameSession.play("...") then lets the game run so that carried-item
 * logic fires.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dramenix.noeabosses.entity.SuperShenronEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Super Dragon Ball radar's scope and the Moon Restoration Wish, used or carried. */
class DeepSpaceItemsTest {
    /**
     * Planet key for Earth's Moon, passed to the saved data's planet queries and used as it
     * stands.
     */
    private static final long MOON = 5570758461820454209L;
    private static final String RESTORED =
            "Your wish restored Earth's Moon to orbit - wildlife, weather and crops return to normal!";
    private ServerPlayer player;
    private DeepSpaceSavedData saved;
    private boolean moonWasDestroyed;
    private List<ItemStack> inventory;
    private GameSession.Spot home;
    private boolean creative;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        saved = DeepSpaceSavedData.get(player.m_284548_());
        // Read before any test changes it, so that teardown can return the Moon to the same state
        // whatever the test did.
        moonWasDestroyed = saved.isPlanetDestroyed(MOON);
        inventory = HeldItem.remember();
        home = GameSession.Spot.ofPlayer();
        creative = player.m_150110_().f_35937_;
    }

    @AfterEach
    void restore() {
        // markMoonDestroyed takes no key, so the destroyed case is restored through it and the
        // intact case through restorePlanet(MOON).
        if (moonWasDestroyed) saved.markMoonDestroyed(); else saved.restorePlanet(MOON);
        HeldItem.restore(inventory);
        player.m_150110_().f_35937_ = creative;
        // Only the summoning test leaves the home level. Any Super Shenron left there is discarded
        // before the player is put back, so no dragon outlives the test, and screens are settled
        // after the move.
        if (player.m_284548_() != home.level()) {
            for (Entity entity : player.m_284548_().m_8583_()) {
                if (entity instanceof SuperShenronEntity) entity.m_146870_();
            }
            home.put();
            Screens.settle();
        }
    }

    /** /gamemode creative makes the player creative on both sides, and a blank Treasure Locator used in creative is stamped for this world; in survival it is refused. */
    @Test
    void aBlankTreasureLocatorIsStampedOnlyInCreative() {
        ItemStack locator = new ItemStack(DeepSpaceItems.TREASURE_LOCATOR.get());
        // The finally block returns the player to survival and drops the reveal timer even if an
        // assertion fails, so the refusal check below and later tests start from survival.
        try {
            GameSession.play("/gamemode creative");
            assertTrue(GameSession.get().minecraft().f_91074_.m_7500_());
            HeldItem.use(locator);
            // Stamping is checked as the stack now carrying a tag.
            assertTrue(locator.m_41782_());
        } finally {
            GameSession.play("/gamemode survival");
            player.getPersistentData().m_128473_("NoeaTreasureRevealUntil");
        }
        // A fresh blank locator used in survival must be refused with the action-bar message.
        assertTrue(HeldItem.use(new ItemStack(DeepSpaceItems.TREASURE_LOCATOR.get()))
                .contains("[action bar] The gate requires a Treasure Locator from this world."));
    }

    @Test
    void theRadarStepsItsScopeOnEachUse() {
        ItemStack radar = new ItemStack(DeepSpaceItems.SUPER_DRAGON_BALL_RADAR.get());
        List<String> shown = HeldItem.use(radar);
        // The first use sets 1000, the 1 km scope. After five uses in all the range reads 0.
        assertEquals(1000, SuperDragonBallRadarItem.getRange(radar));
        assertTrue(shown.contains("[action bar] Scope: 1 km (long-range guidance stays active)"), shown.toString());
        for (int use = 0; use < 4; use++) HeldItem.use(radar);
        assertEquals(0, SuperDragonBallRadarItem.getRange(radar));
    }

    @Test
    void aCarriedWishRestoresADestroyedMoonAndIsSpent() {
        saved.markMoonDestroyed();
        ItemStack wish = new ItemStack(DeepSpaceItems.MOON_RESTORATION_WISH.get());
        // The wish sits in main-inventory slot 20. The item's inventory tick is called once with
        // that slot and not selected, then the session runs so the restoration can fire and
        // consume the stack.
        player.m_150109_().f_35974_.set(20, wish);
        wish.m_41720_().m_6883_(wish, player.m_9236_(), player, 20, false);
        List<String> shown = GameSession.play("...");
        assertFalse(saved.isPlanetDestroyed(MOON));
        assertEquals(0, wish.m_41613_());
        assertTrue(shown.contains(RESTORED), shown.toString());
    }

    @Test
    void aWishUsedUnderAnIntactMoonIsKept() {
        saved.restorePlanet(MOON);
        ItemStack wish = new ItemStack(DeepSpaceItems.MOON_RESTORATION_WISH.get());
        List<String> shown = HeldItem.use(wish);
        // The tick is called here with the wish selected after the use, and the stack must still
        // hold one item, because an intact Moon needs no restoring.
        wish.m_41720_().m_6883_(wish, player.m_9236_(), player, 0, true);
        assertEquals(1, wish.m_41613_());
        assertFalse(shown.contains(RESTORED), shown.toString());
    }

    @Test
    void theSummoningItemCallsASuperShenronBoundToItsToken() {
        GameSession.toDeepSpace();
        // Clears the flag saved as creative, so the summon is tested with it off; teardown
        // restores it.
        player.m_150110_().f_35937_ = false;
        ItemStack item = new ItemStack(DeepSpaceItems.SUPER_SHENRON_SUMMON.get());
        List<String> shown = HeldItem.use(item);
        assertTrue(shown.contains("message.noeabosses.super_shenron.manifest"), shown.toString());
        // The use stamps a non-empty token on the stack, and exactly one dragon in the level must
        // be owned by the player and reserved to that same token.
        String token = item.m_41783_().m_128461_("NoeaWishToken");
        assertFalse(token.isEmpty());
        long bound = 0;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof SuperShenronEntity dragon && dragon.isOwner(player.m_20148_())
                    && token.equals(dragon.reservedToken())) bound++;
        }
        assertEquals(1, bound);
        // The summoning item is not consumed, but the use puts it on the player's cooldown.
        assertEquals(1, item.m_41613_());
        assertTrue(player.m_36335_().m_41519_(DeepSpaceItems.SUPER_SHENRON_SUMMON.get()));
    }
}
