/*
 * Spawns Fusion Expert Bulma beside the player and drives her screens to build arm bands from
 * materials and to fuse the player with a cat model. It then cycles the fused player's race
 * through the contributors. Setup remembers the inventory. Teardown removes Bulma and, if a fusion
 * is still recovering, forces a split, plays up to 10 lines for it to clear and resets the
 * cooldown. It then empties the band slot and restores the inventory.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Fusion Expert Bulma: she builds arm bands from materials and fuses the player with a mob model, whose race the fused player can cycle to. */
class FusionExpertBulmaTest {
    private ServerPlayer player;
    private FusionExpertBulmaEntity bulma;
    private List<ItemStack> inventory;

    @BeforeEach
    void standBesideBulma() {
        player = GameSession.get().player();
        inventory = HeldItem.remember();
        bulma = NoeaEntities.FUSION_EXPERT_BULMA.get().m_20615_(player.m_284548_());
        bulma.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        bulma.m_20242_(true);
        player.m_284548_().m_7967_(bulma);
    }

    @AfterEach
    void restore() {
        bulma.m_146870_();
        ScreenInput.close();
        if (V090Data.getOrMigrate(player).fusionRecovery) {
            GameSession.play("/noea test fusion force_split");
            // Stops as soon as recovery clears, or after 10 lines.
            for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) GameSession.play("...");
            GameSession.play("/noea test fusion cooldown_reset");
        }
        HeldItem.wear(FusionArmBandItem.SLOT, ItemStack.f_41583_);
        HeldItem.restore(inventory);
    }

    @Test
    void bulmaBuildsAnArmBandFromIronDiamondAndGlassOnly() {
        List<ItemStack> held = new ArrayList<>();
        // Takes any stacks of the three materials out of the inventory first, so the counts below
        // start from zero. They are added back in finally.
        List<ItemStack> slots = player.m_150109_().f_35974_;
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot);
            if (stack.m_150930_(Items.f_42416_) || stack.m_150930_(Items.f_42415_) || stack.m_150930_(Items.f_41904_)) {
                held.add(stack);
                slots.set(slot, ItemStack.f_41583_);
            }
        }
        try {
            int bands = FusionArmBandItem.countInventoryBands(player);
            // Exactly the 5, 1 and 1 the refusal message asks for, so one band uses all of them.
            player.m_150109_().m_36054_(new ItemStack(Items.f_42416_, 5));
            player.m_150109_().m_36054_(new ItemStack(Items.f_42415_, 1));
            player.m_150109_().m_36054_(new ItemStack(Items.f_41904_, 1));
            ScreenInput.interact(bulma);
            List<String> shown = ScreenInput.click("Build Fusion Band");
            assertTrue(shown.contains("Fusion Expert Bulma built a Fusion Arm Band."), shown.toString());
            assertEquals(bands + 1, FusionArmBandItem.countInventoryBands(player));
            // All three materials must be used up by the single build.
            assertEquals(0, count(Items.f_42416_) + count(Items.f_42415_) + count(Items.f_41904_));

            ScreenInput.interact(bulma);
            // With nothing left, the second build is refused and the band count stays at one more
            // than before.
            shown = ScreenInput.click("Build Fusion Band");
            assertTrue(shown.contains("Fusion Expert Bulma needs 5 Iron Ingots, 1 Diamond, and 1 Glass Block."), shown.toString());
            assertEquals(bands + 1, FusionArmBandItem.countInventoryBands(player));
        } finally {
            held.forEach(stack -> player.m_150109_().m_36054_(stack));
        }
    }

    @Test
    void anArmBandFormationWithAMobModelFusesThePlayerAndSpendsTheCarriedBand() {
        int bands = FusionArmBandItem.countInventoryBands(player);
        List<String> shown = fuseWithACat();
        assertTrue(shown.contains("Arm_band fusion started with entity.minecraft.cat. Move affinity: Mob Fusion Instinct."), shown.toString());
        // The count is unchanged: fuseWithACat adds one carried band, and starting the fusion
        // spends it.
        assertEquals(bands, FusionArmBandItem.countInventoryBands(player));
    }

    @Test
    void theFusedPlayerCyclesTheirFormLineageThroughTheContributorsRaces() {
        StatsData stats = BodySwapService.stats(player);
        String race = stats.getCharacter().getRace();
        fuseWithACat();
        // The first cycle switches the lineage to the mob contributor, and the second brings back
        // the player's own race, showing the cycle covers the two contributors.
        V090Network.request(V090Action.FUSION_CYCLE_RACE, -1, 0, V090ClientState.nextSequence());
        assertTrue(GameSession.play("...").get(0).startsWith("Fusion form lineage changed to mob."));
        assertEquals("mob", stats.getCharacter().getRace());
        V090Network.request(V090Action.FUSION_CYCLE_RACE, -1, 0, V090ClientState.nextSequence());
        GameSession.play("...");
        assertEquals(race, stats.getCharacter().getRace());
    }

    /** Wears one band, carries another, and asks Bulma for an Arm Band formation with a cat until it commits. */
    private List<String> fuseWithACat() {
        // One band is worn in the band slot and a second is carried. The carried band is the one
        // the formation spends.
        HeldItem.wear(FusionArmBandItem.SLOT, new ItemStack(WaifuItems.FUSION_ARM_BAND.get()));
        player.m_150109_().m_36054_(new ItemStack(WaifuItems.FUSION_ARM_BAND.get()));
        ScreenInput.interact(bulma);
        ScreenInput.click("Fusion Master System");
        ScreenInput.click("Arm Band");
        ScreenInput.click("Other Mob Models");
        ScreenInput.click("entity.minecraft.cat");
        List<String> shown = new ArrayList<>(ScreenInput.click("Begin Formation"));
        // Plays up to 15 lines until fusionRecovery is set, collecting every line shown, so the
        // caller sees the start message.
        for (int line = 0; line < 15 && !V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        return shown;
    }

    private int count(Item item) {
        // Sums stack sizes of the item over the main inventory list, so several partial stacks
        // count fully.
        return player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }
}
