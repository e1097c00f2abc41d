/*
 * Uses wish items from the player's hand through HeldItem and checks the messages each one shows,
 * whether its stack was spent and what it changed on the player. Before each test the stats,
 * inventory, Gamma data and V090 data are snapshotted. Afterwards they are restored, the Frieza
 * bio-data tag and its persisted entry are removed and every companion is discarded, so race
 * changes and unlocks made here do not reach other tests. The wish helper always uses a fresh
 * single-item stack after a 400 ms pause, so the count left afterwards tells whether the wish was
 * consumed: 0 means spent, 1 means kept.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The wish items used from the hand: each grants its body or companion once and is spent, refuses the wrong body and is kept; Cry for Help recalls. */
class WaifuItemsTest {
    private ServerPlayer player;
    private StatsData stats;
    /**
     * Stats as saved before the test; restore loads it back, so the race, skill levels and quest
     * completions a test sets are undone.
     */
    private CompoundTag before;
    private Character character;
    private List<ItemStack> inventory;
    /**
     * Taken through copy() before any change and saved back in restore, since tests edit the Gamma
     * data through getOrMigrate.
     */
    private GammaData gamma;
    private V090Data v090;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        before = stats.save();
        character = stats.getCharacter();
        inventory = HeldItem.remember();
        gamma = GammaData.getOrMigrate(player).copy();
        // Snapshotted through a toTag/fromTag round trip and saved back in restore, because tests
        // change the unlock flags through V090Data.get.
        v090 = V090Data.fromTag(V090Data.get(player).toTag(true));
        // Every test starts and ends with no screen open.
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        stats.load(before);
        HeldItem.restore(inventory);
        GammaData.save(player, gamma);
        V090Data.save(player, v090);
        ScreenInput.close();
        // Removes the Frieza bio-data tag and its entry under PlayerPersisted, both set by the
        // Frieza wish test.
        player.m_20137_(BioAndroidDataEvents.FRIEZA_DATA_TAG);
        player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("NoeaBioAndroidFriezaData");
        // Discards every companion still in the level, including any the test did not summon.
        for (Entity entity : companions()) entity.m_146870_();
    }

    private List<Entity> companions() {
        List<Entity> found = new ArrayList<>();
        // Walks every entity in the level and keeps the companions that are still present; callers
        // compare the count before and after a wish to see how many were summoned.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof WaifuCompanionEntity && !entity.m_213877_()) found.add(entity);
        }
        return found;
    }

    /** Uses a fresh stack of the wish past the one-click guard; returns the stack and what was shown. */
    private ItemStack wish(Item item, List<String> shown) throws InterruptedException {
        // Sleeping before the use also separates it from any use made just before this call, so
        // wishes made one after another are each handled.
        Thread.sleep(400L);
        ItemStack stack = new ItemStack(item);
        shown.addAll(HeldItem.use(stack));
        // Returns the very stack that was used, so callers read its remaining count.
        return stack;
    }

    /** At the game's pace two wishes used on consecutive lines come a second apart, past the one-click guard: both answer. */
    @Test
    void twoWishesUsedOnConsecutiveLinesBothAnswer() throws InterruptedException {
        // This local before counts companions and hides the stats snapshot field of the same name.
        int before = companions().size();
        // Paced mode is switched off in finally, so a failure does not leave later tests running
        // at the game's pace.
        GameSession.get().paced(true);
        try {
            wish(WaifuItems.WAIFU_WISH.get(), new ArrayList<>());
            // Used directly, without the helper's sleep, so only the pacing separates it from the
            // first wish; the companion count must still rise by 2.
            HeldItem.use(new ItemStack(WaifuItems.WAIFU_WISH.get()));
        } finally {
            GameSession.get().paced(false);
        }
        assertEquals(before + 2, companions().size());
    }

    @Test
    void theWaifuWishSummonsAnUnbondedCompanionAndIsSpent() throws InterruptedException {
        int before = companions().size();
        List<String> shown = new ArrayList<>();
        ItemStack stack = wish(WaifuItems.WAIFU_WISH.get(), shown);
        assertEquals(before + 1, companions().size());
        // The single-item stack is spent, leaving 0.
        assertEquals(0, stack.m_41613_());
        assertTrue(shown.stream().anyMatch(line -> line.endsWith("answered the wish, but she is not bonded yet.")), shown.toString());
    }

    @Test
    void theGammaWishCompletesAFusedAndroidAndHandsOverTheCustomizer() throws InterruptedException {
        // A Human with the android upgrade, androidforms at level 2 and Gamma locked is the setup
        // the completion wish accepts; gammaUnlocked is cleared on a copy so the saved snapshot
        // stays as it was.
        character.setRace("human");
        stats.getStatus().setAndroidUpgraded(true);
        stats.getSkills().setSkillLevel("androidforms", 2);
        GammaData locked = gamma.copy();
        locked.gammaUnlocked = false;
        GammaData.save(player, locked);
        List<String> shown = new ArrayList<>();
        ItemStack stack = wish(WaifuItems.GAMMA_COMPLETION_WISH.get(), shown);
        assertEquals(0, stack.m_41613_());
        assertTrue(GammaData.getOrMigrate(player).gammaUnlocked);
        assertEquals("gamma", character.getActiveForm());
        assertTrue(player.m_150109_().m_36063_(new ItemStack(WaifuItems.GAMMA_CUSTOMIZER.get())));

        // The customizer handed over by the wish is then used itself and must open its screen.
        wish(WaifuItems.GAMMA_CUSTOMIZER.get(), shown);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] GammaCustomizerScreen")), shown.toString());
    }

    @Test
    void theMajinWishAwakensAHumanAndroidOnce() throws InterruptedException {
        character.setRace("human");
        stats.getSkills().setSkillLevel("androidforms", 2);
        V090Data data = V090Data.get(player);
        data.majinAndroidUnlocked = false;
        V090Data.save(player, data);
        List<String> shown = new ArrayList<>();
        // The first wish is spent and sets the unlock; the second finds it already set, is refused
        // and keeps its item, giving the counts [0, 1].
        ItemStack first = wish(WaifuItems.MAJIN_ANDROID_WISH.get(), shown);
        ItemStack second = wish(WaifuItems.MAJIN_ANDROID_WISH.get(), shown);
        assertTrue(V090Data.get(player).majinAndroidUnlocked);
        assertEquals(List.of(0, 1), List.of(first.m_41613_(), second.m_41613_()));
        assertTrue(shown.contains("Your Android body already contains Majin Buu's DNA. The wish was not consumed."), shown.toString());
    }

    @Test
    void completionWishesRefuseTheWrongRaceAndAreKept() throws InterruptedException {
        // A Saiyan is the wrong race for all three wishes, so each keeps its single item and shows
        // its own refusal.
        character.setRace("saiyan");
        List<String> shown = new ArrayList<>();
        ItemStack gamma = wish(WaifuItems.GAMMA_COMPLETION_WISH.get(), shown);
        ItemStack majin = wish(WaifuItems.MAJIN_ANDROID_WISH.get(), shown);
        ItemStack cell = wish(WaifuItems.CELL_MAX_WISH.get(), shown);
        assertEquals(List.of(1, 1, 1), List.of(gamma.m_41613_(), majin.m_41613_(), cell.m_41613_()));
        assertTrue(shown.contains("Reach Fused Android as a Human, or maximum Bio-Android evolution, before completing the Gamma Protocol."), shown.toString());
        assertTrue(shown.contains("Only a Human who became an Android can integrate Majin Buu's DNA."), shown.toString());
        assertTrue(shown.contains("Only a Bio-Android / Cell character can use the Cell Max Completion Wish."), shown.toString());
    }

    @Test
    void theFriezaBioDataWishGivesABioAndroidTheDataAndIsSpent() throws InterruptedException {
        character.setRace("bioandroid");
        // Completing this Buu saga quest takes the saga out of the way, leaving race as the only
        // condition checked.
        stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
        List<String> shown = new ArrayList<>();
        ItemStack stack = wish(WaifuItems.FRIEZA_BIO_DATA_WISH.get(), shown);
        assertTrue(BioAndroidDataEvents.hasFriezaData(player));
        assertEquals(1, stats.getSkills().getSkillLevel("friezabiodata"));
        assertEquals(0, stack.m_41613_());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Modern Frieza bio data assimilated.")), shown.toString());
    }

    @Test
    void bioDataWaitsForTheBuuSagaAndABioAndroid() throws InterruptedException {
        character.setRace("bioandroid");
        // The persisted NoeaBuuGateMessage entry is removed before the first use, whose lines must
        // include the saga gate message.
        player.getPersistentData().m_128473_("NoeaBuuGateMessage");
        List<String> shown = new ArrayList<>();
        // Two refusals: the first use has the right race but no saga completion, the second has
        // the saga done but the Saiyan race; both stacks keep their one item.
        ItemStack early = wish(WaifuItems.PICCOLO_BIO_DATA_WISH.get(), shown);
        character.setRace("saiyan");
        stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
        ItemStack saiyan = wish(WaifuItems.PICCOLO_BIO_DATA_WISH.get(), shown);
        assertEquals(List.of(1, 1), List.of(early.m_41613_(), saiyan.m_41613_()));
        assertFalse(BioAndroidDataEvents.hasPiccoloData(player));
        assertTrue(shown.contains("Complete the Majin Buu saga before learning or using divine, Ultra, Golden, Orange, Black or Beast forms."), shown.toString());
        assertTrue(shown.contains("Only a Bio-Android can assimilate this modern bio data."), shown.toString());
    }

    @Test
    void aSecondClickWithinTheGuardDoesNothing() throws InterruptedException {
        character.setRace("saiyan");
        List<String> shown = new ArrayList<>();
        wish(WaifuItems.GAMMA_COMPLETION_WISH.get(), shown);
        // Used straight after the helper, without its pause, so this second click falls inside the
        // guard and adds no second refusal line.
        shown.addAll(HeldItem.use(new ItemStack(WaifuItems.GAMMA_COMPLETION_WISH.get())));
        assertEquals(1, shown.stream().filter(line -> line.startsWith("Reach Fused Android")).count(), shown.toString());
    }

    @Test
    void cryForHelpWithNoCompanionSaysSoAndCoolsDown() {
        // Used without a pause and with no companion left in the level by earlier tests; the
        // message comes back as its untranslated key.
        List<String> shown = HeldItem.use(new ItemStack(WaifuItems.CRY_FOR_HELP.get()));
        assertTrue(shown.contains("message.noeabosses.waifu.none_to_recall"), shown.toString());
        // Even a recall that finds nothing puts the item on cooldown.
        assertTrue(player.m_36335_().m_41519_(WaifuItems.CRY_FOR_HELP.get()));
    }
}
