/*
 * Sends DragonMineZ requests from the session player by packet, key press or screen click, and
 * checks what the server makes of them. The areas covered are skill purchases gated by saga and
 * race, Shenron's wish cooldown, borrowed flight and instant transmission in Hell, space pod
 * travel and pickup, and Majin absorption shared with another absorption system. Each test starts
 * after a teleport to 4000 64 4000, with stats, two persistent data blocks and the inventory
 * snapshotted. Teardown restores all of these and puts the player back where they began.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.SelectFormC2S;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's own requests, sent by the client as its screens and keys do, and what the mod's mixins make of them on the server. */
class DragonMineZRequestsTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Position before the teleport, put back last in teardown.
     */
    private GameSession.Spot home;
    private CompoundTag before;
    private V090Data noea;
    /**
     * The V095 root compound as it was before the test, written back whole in teardown.
     */
    private CompoundTag v095;
    private List<ItemStack> inventory;

    @BeforeEach
    void remember() {
        home = GameSession.Spot.ofPlayer();
        before = stats.save();
        noea = V090Data.getOrMigrate(player);
        v095 = player.getPersistentData().m_128469_(V095PlayerData.ROOT).m_6426_();
        inventory = HeldItem.remember();
        // Moves every test to a fixed spot, around which some tests place blocks and spawn
        // entities.
        GameSession.play("/tp @s 4000 64 4000");
    }

    @AfterEach
    void restore() {
        player.m_8127_();
        GameSession.play("/kill @e[distance=..40,type=!player]");
        stats.load(before);
        HeldItem.restore(inventory);
        // The Beerus unlock tag may be added by a test, so it is removed every time.
        player.m_20137_(DivineVisitorEvents.BEERUS_PLANET_UNLOCK_TAG);
        WishCooldowns.clearAll(player);
        V090Data.save(player, noea);
        player.getPersistentData().m_128365_(V095PlayerData.ROOT, v095);
        home.put();
        GameSession.play("");
    }

    @Test
    void theSkillShopKeepsDivineFormsForAfterTheBuuSagaAndCandyBeamForMajins() {
        stats.getResources().setTrainingPoints(1_000_000.0F);
        // The stored gate-message key is cleared so an earlier run's record of it does not change
        // what this request returns.
        player.getPersistentData().m_128473_("NoeaBuuGateMessage");
        // With no Buu saga completed, the godforms upgrade must be refused with exactly this text.
        assertTrue(GameSession.send(new UpdateSkillC2S("godforms", UpdateSkillC2S.SkillAction.UPGRADE)).contains(
                "Complete the Majin Buu saga before learning or using divine, Ultra, Golden, Orange, Black or Beast forms."));
        stats.getCharacter().setRace("human");
        // A human is not a Majin, so candy_beam is refused with this translation key.
        assertTrue(GameSession.send(new UpdateSkillC2S("candy_beam", UpdateSkillC2S.SkillAction.UPGRADE))
                .contains("message.noeabosses.candy_beam.majin_required"));
        // Summing both levels checks that neither refused purchase gave a level, and the TP check
        // shows none was charged.
        assertEquals(0, stats.getSkills().getSkillLevel("godforms") + stats.getSkills().getSkillLevel("candy_beam"));
        assertEquals(1_000_000.0F, stats.getResources().getTrainingPoints());
    }

    @Test
    void onceTheBuuSagaIsCompleteAFrostDemonLearnsTheInstalledFrostGodFormsAndChoosesOne() {
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getCharacter().setRace("frostdemon");
        stats.getResources().setTrainingPoints(1_000_000.0F);
        // Sent before the saga quest is complete, this upgrade must leave frostgodforms at level
        // 0.
        GameSession.send(new UpdateSkillC2S("frostgodforms", UpdateSkillC2S.SkillAction.UPGRADE));
        assertEquals(0, stats.getSkills().getSkillLevel("frostgodforms"));
        // Completes the quest keyed by buu_saga and 35; after it the same upgrade succeeds and
        // golden can be selected within the group.
        stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
        GameSession.send(new UpdateSkillC2S("frostgodforms", UpdateSkillC2S.SkillAction.UPGRADE));
        GameSession.send(new SelectFormC2S("frostgodforms", "golden", true));
        assertEquals("frostgodforms", stats.getCharacter().getSelectedStackFormGroup());
    }

    @Test
    void shenronsWishStartsHisCooldownSoTheNextShenronRefuses() {
        DragonWishEntity first = summon(MainEntities.SHENRON.get());
        wishOnTheScreen();
        assertTrue(first.hasGrantedWish());
        assertTrue(stats.getStatus().isCanRecustomize());
        // The first dragon is removed after granting, so the refusal must come from the cooldown
        // rather than from that dragon.
        first.m_146870_();
        DragonWishEntity second = summon(MainEntities.SHENRON.get());
        List<String> shown = wishOnTheScreen();
        // The refusal line starts with fixed text and then gives the remaining time, so only the
        // prefix is matched.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Shenron will grant you another wish in ")), shown.toString());
        assertFalse(second.hasGrantedWish());
    }

    /** Speaks to the dragon and presses the re-customise wish on the screen it opens. */
    private static List<String> wishOnTheScreen() {
        GameSession.play("!look dragonminez:shenron");
        GameSession.play("!interact");
        return ScreenInput.click("wish.dragonminez.recustomize");
    }

    /**
     * Places a dragon of the given type 5.0 off the player's first coordinate and returns it, so
     * tests can ask whether it granted a wish.
     */
    private <T extends DragonWishEntity> T summon(EntityType<T> type) {
        T dragon = type.m_20615_(player.m_284548_());
        dragon.m_7678_(player.m_20185_() + 5.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(dragon);
        return dragon;
    }

    @Test
    void inHellTheFlyKeysLendFlightToAFighterWhoNeverLearnedIt() {
        // Without the fly skill, any flight the player has in Hell must be the borrowed kind.
        stats.getSkills().removeSkill("fly");
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        // Ground under the player: an empty Hell lifts them back to the arrival deck.
        otherWorld.m_7731_(new BlockPos(4000, -101, 4000), Blocks.f_50069_.m_49966_(), 2);
        // Arrives at -100, one above the block placed at -101, centred on its x and z.
        player.m_8999_(otherWorld, 4000.5, -100.0, 4000.5, 0.0F, 0.0F);
        GameSession.play("");
        // The F key must turn on the flying flag, the fly skill and the borrowed-flight marker
        // together.
        GameSession.play("!key F");
        assertTrue(player.m_150110_().f_35935_);
        assertTrue(stats.getSkills().isSkillActive("fly"));
        assertTrue(player.getPersistentData().m_128471_("NoeaHellBorrowedFlight"));
        // The X key switches flight mode; 1 is the mode this test treats as combat flight.
        GameSession.play("!key X");
        assertEquals(1, stats.getStatus().getFlightMode(), "the borrowed flight has its combat mode too");
        GameSession.play("!keydown W");
        // Speed is read from the client's own player, where movement input is applied.
        assertTrue(GameSession.get().minecraft().f_91074_.m_20184_().m_165924_() > 0.0D, "combat flight on the borrowed level moves forward");
        GameSession.play("!keyup W");
        // Returning to the starting spot leaves Hell, and after a step the borrowed skill must be
        // inactive again.
        home.put();
        GameSession.play("");
        assertFalse(stats.getSkills().isSkillActive("fly"), "the loan ends outside Hell");
    }

    @Test
    void instantTransmissionToAFoeAboveTakesAnEvilFighterOutOfHellForGood() {
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        // A zombie at y 60, eight blocks along z, gives the transmission a target high above the
        // arrival point at -100.
        Zombie above = EntityType.f_20501_.m_20615_(otherWorld);
        above.m_7678_(4000.5, 60.0, 4008.5, 0.0F, 0.0F);
        above.m_20242_(true);
        above.m_21530_();
        otherWorld.m_7967_(above);
        // Sentences are tracked for the whole server, so the finally block always ends this one
        // and removes the zombie, even when an assertion fails.
        HellPunishment sentences = HellPunishment.get(GameSession.get().server());
        try {
            // Alignment -100 makes the player the evil fighter that the test name refers to, held
            // in Hell by the sentence entered below.
            stats.getResources().setAlignment(-100);
            stats.getSkills().setSkillLevel("instant_transmission", 1);
            player.m_8999_(otherWorld, 4000.5, -100.0, 4000.5, 0.0F, 0.0F);
            sentences.enter(player.m_20148_());
            GameSession.play("!look " + above.m_20149_());
            ScreenInput.press(KeyBinds.INSTANT_TRANSMISSION);
            GameSession.play("");
            // Both must hold: out of Hell and with no sentence left, which is what leaving for
            // good means here.
            assertFalse(OtherworldCompatibility.inHell(player));
            assertFalse(sentences.active(player.m_20148_()));
        } finally {
            sentences.leave(player.m_20148_());
            above.m_146870_();
        }
    }

    @Test
    void aPodRiderWhomWhisTookToBeerusFliesThereAndLandsOnItsPlatform() {
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(player.m_284548_());
        pod.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(pod);
        // The call with the pod must succeed before the menu key is used, since the pod's menu is
        // what offers the destinations.
        assertTrue(player.m_7998_(pod, true));
        // Without the Beerus unlock tag the trip is refused with the invalid message on the action
        // bar.
        assertTrue(travelToBeerusOnThePodScreen().contains("[action bar] message.noeabosses.beerus_travel.invalid"));
        player.m_20049_(DivineVisitorEvents.BEERUS_PLANET_UNLOCK_TAG);
        List<String> shown = travelToBeerusOnThePodScreen();
        assertTrue(shown.contains("[action bar] message.noeabosses.beerus_travel.success"), shown.toString());
        assertEquals(BeerusPlanetTravelService.DIMENSION, player.m_9236_().m_46472_());
        // After success the player must be in the Beerus planet dimension, standing on a block of
        // the platform's type.
        assertTrue(player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50069_));
    }

    /** The menu key in the pod opens its destinations; the player picks Beerus's planet. */
    private static List<String> travelToBeerusOnThePodScreen() {
        ScreenInput.press(KeyBinds.MENU);
        return ScreenInput.click("gui.dragonminez.spacepod.beerus");
    }

    @Test
    void hittingAParkedPodPutsItBackInTheBreakersInventory() {
        SpacePodEntity pod = MainEntities.SPACE_POD.get().m_20615_(player.m_284548_());
        pod.m_7678_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(pod);
        GameSession.play("!look dragonminez:space_pod");
        // One attack on the parked pod must remove it and put a saiyan pod item in the breaker's
        // inventory.
        GameSession.play("!attack");
        assertFalse(pod.m_6084_());
        assertTrue(player.m_150109_().m_36063_(new ItemStack(MainItems.NAVE_SAIYAN_ITEM.get())));
    }

    @Test
    void aMajinAbsorbsAWeakenedFoeUnlessAnotherAbsorptionClaimedIt() {
        stats.getCharacter().setRace("majin");
        Zombie claimed = weakenedZombie();
        // The claim marks this zombie as taken by the noea absorption, so the Majin absorb key
        // must leave it alive.
        AbsorptionCoexistence.claim(player, claimed, "noea");
        absorbWithTheKey(claimed);
        assertTrue(claimed.m_6084_());
        Zombie free = weakenedZombie();
        absorbWithTheKey(free);
        assertFalse(free.m_6084_());
        // Only the free zombie's UUID may appear among the recorded absorptions, and the effect
        // owner must be recorded as dmz.
        assertEquals(List.of(free.m_20148_()), stats.getRacialData().getAbsorptions().stream()
                .map(slot -> slot.sourceId()).toList());
        assertEquals("dmz", V090Data.get(player).absorptionEffectOwner);
    }

    private static void absorbWithTheKey(Zombie target) {
        GameSession.play("!look " + target.m_20149_());
        ScreenInput.press(KeyBinds.ABSORB);
    }

    private Zombie weakenedZombie() {
        // Two blocks from the player, and weakened with the value 1.0F so the absorb key can take
        // it.
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_7678_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(zombie);
        zombie.m_21153_(1.0F);
        return zombie;
    }
}
