/*
 * Each test spawns a fresh Miku two blocks off the player on both x and z, then interacts with her
 * through ScreenInput or a second scripted player and reads the shown messages and ownership.
 * Setup records the main-hand stack. Teardown removes Miku, the owner's waifu tag, her
 * NoeaWaifuActive entry in persistent data and every Cry for Help stack in the inventory, then
 * puts the recorded stack back. As a result each test starts with an untamed companion and no bond
 * left from the one before.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** A wished-for companion met in the world: taming with a diamond, then following the owner, and bonded to no one else while the owner is away. */
class WaifuCompanionTest {
    private ServerPlayer player;
    private ItemStack held;
    /**
     * Recreated before every test, so no bond carries over between tests.
     */
    private WaifuCompanionEntity miku;

    @BeforeEach
    void spawnMiku() {
        player = GameSession.get().player();
        // Kept so teardown can put the player's original main-hand item back after tests replace
        // it.
        held = player.m_21120_(InteractionHand.MAIN_HAND);
        miku = WaifuEntities.MIKU.get().m_20615_(player.m_284548_());
        miku.m_7678_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_() + 2.0, 0.0F, 0.0F);
        // The spawn must be accepted, otherwise the interactions below would have no companion in
        // the world to act on.
        assertTrue(player.m_284548_().m_7967_(miku));
    }

    @AfterEach
    void untame() {
        miku.m_146870_();
        // Drops the tag that taming adds to the owner, which the first test asserts on.
        player.m_20137_(WaifuWishEvents.PLAYER_WAIFU_PREFIX + "waifu_miku");
        player.getPersistentData().m_128473_("NoeaWaifuActive.waifu_miku");
        // Scans every inventory slot and clears each one holding Cry for Help, so these stacks do
        // not pile up across tests.
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(WaifuItems.CRY_FOR_HELP.get())) player.m_150109_().m_8016_(slot);
        }
        player.m_8061_(EquipmentSlot.MAINHAND, held);
        GameSession.play("/noea help");
    }

    @Test
    void aDiamondTamesHerAndSheThenFollowsHerOwner() {
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        // Without the taming item in hand, the interaction only shows the hint and leaves her
        // unowned.
        assertTrue(ScreenInput.interact(miku).contains("Offer Miku a diamond to tame her."));
        assertFalse(miku.isOwnedBy(player.m_20148_()));

        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_, 2));
        List<String> shown = ScreenInput.interact(miku);
        assertTrue(shown.contains("Miku has been tamed! She is now following you."), shown.toString());
        assertTrue(miku.isOwnedBy(player.m_20148_()));
        // Taming spends exactly one item: the stack of 2 is left at 1.
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        assertTrue(player.m_19880_().contains(WaifuWishEvents.PLAYER_WAIFU_PREFIX + "waifu_miku"));

        // Moved 60 blocks away along x, she must come back within 4 blocks after one played line;
        // the check compares a squared distance with 16.0, which is why the message prints its
        // square root.
        miku.m_6034_(player.m_20185_() + 60.0, player.m_20186_(), player.m_20189_());
        GameSession.play("/noea help");
        assertTrue(miku.m_20280_(player) < 16.0, "distance " + Math.sqrt(miku.m_20280_(player)));
    }

    @Test
    void sheStaysBondedToHerOwnerWhileTheOwnerIsAway() {
        // The second player exists only inside this try and leaves in finally, so the owner is
        // already away when the test player makes an offer.
        GameSession.get().join("Bulma");
        try {
            ServerPlayer bulma = GameSession.createSaiyan("Bulma");
            bulma.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
            // Bulma is placed 2 blocks from Miku on z and then aimed at her, so the scripted
            // interact reaches Miku with Bulma's own stack.
            GameSession.play("/tp Bulma " + miku.m_20185_() + " " + miku.m_20186_() + " " + (miku.m_20189_() - 2.0));
            GameSession.play("@Bulma !look " + miku.m_20149_());
            GameSession.play("@Bulma !interact");
            assertTrue(miku.isOwnedBy(bulma.m_20148_()));
        } finally {
            GameSession.get().leave("Bulma");
        }
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
        // With Bulma gone, the test player's offer is still refused and ownership stays with
        // Bulma.
        assertTrue(ScreenInput.interact(miku).contains("Miku is already bonded to another player."));
        assertFalse(miku.isOwnedBy(player.m_20148_()));
    }

    @Test
    void aBondedCompanionIgnoresHitsAndTellsItsOwnerItsMode() {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42415_));
        ScreenInput.interact(miku);
        float health = miku.m_21223_();
        // A hit of 50 from her owner is rejected: the damage call returns false and her health is
        // unchanged.
        assertFalse(miku.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 50.0F));
        assertEquals(health, miku.m_21223_());

        // Once she is tamed, interacting again does not tame her a second time; it reports her
        // current mode.
        assertTrue(ScreenInput.interact(miku).contains("Miku is in Follow mode. Shift + Right Click to change it."));
    }
}
