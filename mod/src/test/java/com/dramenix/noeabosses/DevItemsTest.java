/*
 * Uses each developer item on the session player and checks the character data it rewrites at
 * once. Setup saves the stats NBT, the inventory and whether the rose-unlock and immortal tags
 * were present. Teardown reloads the stats, restores the items and removes either tag only when
 * the player did not have it before.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The developer items: each one used from the hand rewrites the character at once. */
class DevItemsTest {
    private ServerPlayer player;
    private StatsData stats;
    private CompoundTag before;
    private List<ItemStack> inventory;
    private boolean roseTag;
    private boolean immortal;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        before = stats.save();
        inventory = HeldItem.remember();
        roseTag = player.m_19880_().contains("noeabosses.rose_wish_unlocked");
        immortal = player.m_19880_().contains(DivineImmortalityEvents.IMMORTAL_TAG);
    }

    @AfterEach
    void restore() {
        stats.load(before);
        HeldItem.restore(inventory);
        if (!roseTag) player.m_20137_("noeabosses.rose_wish_unlocked");
        if (!immortal) DivineImmortalityEvents.revokeImmortality(player);
    }

    @Test
    void aCarriedImmortalityWishIsSpentToMakeThePlayerImmortal() {
        // Immortality is revoked first, so the tag seen afterwards must come from the wish.
        DivineImmortalityEvents.revokeImmortality(player);
        ItemStack wish = new ItemStack(DevItems.IMMORTALITY_WISH.get(), 2);
        // Two wishes in main-inventory slot 21. Running the session lets the carried stack act,
        // and exactly one of the two is spent.
        player.m_150109_().f_35974_.set(21, wish);
        GameSession.play("...");
        assertTrue(player.m_19880_().contains(DivineImmortalityEvents.IMMORTAL_TAG));
        assertEquals(1, wish.m_41613_());
    }

    @Test
    void theRoseCrystalUnlocksRoseAndIsSpent() {
        // The rose tag is removed first, so the unlock is seen to come from the crystal. Using it
        // must add the tag, set the godforms skill's max level to 4 and consume the crystal.
        player.m_20137_("noeabosses.rose_wish_unlocked");
        ItemStack crystal = new ItemStack(DevItems.ROSE_CRYSTAL.get());
        List<String> shown = HeldItem.use(crystal);
        assertTrue(player.m_19880_().contains("noeabosses.rose_wish_unlocked"));
        assertEquals(4, stats.getSkills().getSkill("godforms").getMaxLevel());
        assertEquals(0, crystal.m_41613_());
        assertTrue(shown.contains("message.noeabosses.rose.purchase_unlocked"), shown.toString());
    }

    @Test
    void theMaxStatsItemRaisesEveryStatAndIsKept() {
        ItemStack item = new ItemStack(DevItems.DEV_MAX_STATS.get());
        HeldItem.use(item);
        // The max-stats item sets strength and energy to 100,000,000 and training points to
        // 2,000,000,000, and the stack is not consumed.
        assertEquals(100_000_000, stats.getStats().getStrength());
        assertEquals(100_000_000, stats.getStats().getEnergy());
        assertEquals(2_000_000_000F, stats.getResources().getTrainingPoints());
        assertEquals(1, item.m_41613_());
    }

    @Test
    void theEvilAlignmentItemTurnsTheCharacterEvil() {
        // Alignment starts at 50, so the move to -100 is visible.
        stats.getResources().setAlignment(50);
        HeldItem.use(new ItemStack(DevItems.DEV_ALIGNMENT_EVIL.get()));
        assertEquals(-100, stats.getResources().getAlignment());
    }

    @Test
    void theSaiyanSagaItemSetsSagaPowerAndRefills() {
        HeldItem.use(new ItemStack(DevItems.DEV_POWER_SAIYAN_SAGA.get()));
        // The expected strength depends on realistic mode: 500 when it is enabled, 1,500
        // otherwise. Training points become 100,000 and current energy is refilled to the maximum.
        int power = RealisticModeService.isEnabled(player.f_8924_) ? 500 : 1_500;
        assertEquals(power, stats.getStats().getStrength());
        assertEquals(100_000F, stats.getResources().getTrainingPoints());
        assertEquals(stats.getMaxEnergy(), stats.getResources().getCurrentEnergy());
    }

    @Test
    void theCompleteStoryItemFinishesEverySagaTheTournamentGates() {
        HeldItem.use(new ItemStack(DevItems.DEV_COMPLETE_STORY.get()));
        // The completed mask must equal ALL_STORY, with every saga bit set.
        assertEquals(TournamentStoryProgress.ALL_STORY, TournamentStoryProgress.completedMask(player));
    }
}
