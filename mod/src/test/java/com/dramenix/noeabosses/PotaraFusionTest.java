/*
 * Tests Potara fusion between a Saiyan test player and a beaten master Goku, spawned hovering 3
 * blocks east. potara() wears the right earring, carries the left, talks to Goku and requests the
 * start, playing up to ten lines until fusionRecovery turns true. Tests then check what was spent,
 * the session length and the split, a demon's permanent bond, the thrown-earring path and the
 * fused form wheel. Teardown forces a split if the fusion is still active and waits up to ten
 * lines. It then clears head_tech, restores inventory and race, removes Goku and resets the fusion
 * cooldown.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Potara with a beaten master: the worn earring and its carried counterpart are spent, the fusion lasts the Potara time and splits when it runs out; the fused fighter's form wheel holds both races' forms, a learned Beast under the Saiyan Ultimate. */
class PotaraFusionTest {
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private MastersEntity goku;
    private List<ItemStack> inventory;

    @BeforeEach
    void standBesideABeatenGoku() {
        player = GameSession.get().player();
        inventory = HeldItem.remember();
        stats = BodySwapService.stats(player);
        race = stats.getCharacter().getRace();
        stats.getCharacter().setRace("saiyan");
        goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        goku.m_20242_(true);
        player.m_284548_().m_7967_(goku);
        // Records as many spar victories as the config requires, so Goku counts as beaten before
        // any fusion is asked for.
        for (int win = 0; win < V090Config.REQUIRED_MASTER_WINS.get(); win++) MasterFusionService.recordSparVictory(player, "goku");
    }

    @AfterEach
    void restore() {
        // Only a fusion that is still active is split, and up to ten lines are played for recovery
        // to end.
        if (V090Data.getOrMigrate(player).fusionRecovery) {
            GameSession.play("/noea test fusion force_split");
            for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) GameSession.play("...");
        }
        HeldItem.wear("head_tech", ItemStack.f_41583_);
        HeldItem.restore(inventory);
        stats.getCharacter().setRace(race);
        goku.m_146870_();
        ScreenInput.close();
        // Resets the fusion cooldown so the next test can fuse again right away.
        GameSession.play("/noea test fusion cooldown_reset");
    }

    @Test
    void potaraFusesWithTheMasterSpendsBothEarringsAndSplitsWhenItsTimeRunsOut() {
        List<String> shown = potara();
        assertTrue(shown.contains("Potara fusion started with goku. Move affinity: Master Technique."), shown.toString());
        // Both earrings are spent: the head_tech slot is empty and no left earring is left in the
        // inventory.
        assertTrue(MasterFusionService.wornEarring(player).m_41619_());
        assertFalse(player.m_150109_().m_36063_(new ItemStack(MainItems.POTHALA_LEFT.get())));

        long now = player.m_284548_().m_46467_();
        var sessions = FusionSessionSavedData.get(player.m_284548_());
        var session = sessions.findByContributor(player.m_20148_());
        // The session lasts exactly Potara's default duration from activation to end.
        assertEquals(FusionMethod.POTARA.defaultDuration(), session.endAt() - session.activeAt());
        // The player's recorded end lies beyond the dance ticks from now.
        assertTrue(V090Data.getOrMigrate(player).activeFusionEnd > now + FusionTiming.DANCE_TICKS);

        // Moving the session's end to now makes it expire, and the next lines must split the
        // fusion and give back the race saiyan.
        session.setEndAt(now, now);
        shown.clear();
        for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        assertFalse(V090Data.getOrMigrate(player).fusionRecovery, shown.toString());
        assertEquals("saiyan", stats.getCharacter().getRace());
    }

    @Test
    void aDemonsPotaraBondIsPermanentUntilTheDragonUndoesIt() {
        stats.getCharacter().setRace("demon");
        List<String> shown = potara();
        // A demon contributor makes the bond permanent, and the saved session reports it.
        assertTrue(shown.contains("Potara fusion started with goku. The Demon/Glind Potara bond is permanent; "
                + "only a Dragon wish can undo it. Move affinity: Master Technique."), shown.toString());
        assertTrue(FusionSessionSavedData.get(player.m_284548_()).findByContributor(player.m_20148_()).permanent());
        // Only the Dragon's unfuse wish ends the bond, clearing both recovery and the permanent
        // flag and keeping the race demon.
        shown = GameSession.play("/noea fusion wish_unfuse Tester");
        for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        assertTrue(shown.contains("The Dragon separated the permanent Potara fusion and restored every contributor."), shown.toString());
        assertFalse(V090Data.getOrMigrate(player).fusionRecovery || V090Data.getOrMigrate(player).fusionPermanent);
        assertEquals("demon", stats.getCharacter().getRace());
    }

    @Test
    void aThrownLeftEarringFusesWithTheStruckMasterOnlyWhenTheRightOneIsWorn() {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MainItems.POTHALA_LEFT.get()));
        // Yaw -90 faces +x, where Goku stands, so the thrown earring can strike him.
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), -90.0F, 0.0F);
        // Without the right earring worn, the throw is refused and the reason is stored as
        // fusionValidationError.
        V090Network.request(V090Action.POTARA_FORCE_THROW, -1, 0, V090ClientState.nextSequence());
        GameSession.play("...");
        assertEquals("Force Potara requires a Right Potara in head_tech and its matching Left Potara in either hand.",
                V090Data.getOrMigrate(player).fusionValidationError);

        HeldItem.wear("head_tech", new ItemStack(MainItems.POTHALA_RIGHT.get()));
        V090Network.request(V090Action.POTARA_FORCE_THROW, -1, 0, V090ClientState.nextSequence());
        // With the right earring worn, the same throw fuses with Goku, and the session's method is
        // POTARA.
        for (int line = 0; line < 10 && !V090Data.getOrMigrate(player).fusionRecovery; line++) GameSession.play("...");
        assertTrue(V090Data.getOrMigrate(player).fusionRecovery);
        assertEquals("goku", V090Data.getOrMigrate(player).activeFusionMaster);
        assertEquals(FusionMethod.POTARA, FusionSessionSavedData.get(player.m_284548_()).findByContributor(player.m_20148_()).method());
    }

    @Test
    void aFusedHumanWhoPicksASaiyanFormOnTheFormWheelTakesItsSaiyanLine() {
        stats.getCharacter().setRace("human");
        potara();
        // Quest data and the skill flag are saved so finally can undo the unlock given to this
        // test.
        CompoundTag quests = stats.getPlayerQuestData().save();
        boolean learned = stats.getSkills().hasSkill("divinerose");
        try {
            // Completing this buu_saga quest and giving the divinerose skill level 1 unlocks the
            // form; the stats are then synced so the client's wheel shows it.
            stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
            stats.getSkills().setSkillLevel("divinerose", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.close();
            // Opens the form wheel, moves to its second page and picks Super Saiyan Rose.
            ScreenInput.press(KeyBinds.FORM_RADIAL);
            ScreenInput.click("dmz.radial.moreforms");
            ScreenInput.click("dmz.form.divinerose.supersaiyanrose");
            // Picking a Saiyan form while fused as a human switches the race to saiyan.
            assertEquals("saiyan", stats.getCharacter().getRace());
        } finally {
            stats.getPlayerQuestData().load(quests);
            // The skill is removed only when the player had not learned it before the test.
            if (!learned) stats.getSkills().removeSkill("divinerose");
        }
    }

    @Test
    void aFusedHumansLearnedBeastSitsUnderTheSaiyanUltimateStackForm() throws IOException {
        stats.getCharacter().setRace("human");
        potara();
        // The learned Beast is listed right after the Saiyan Ultimate.
        assertEquals("[dmz.form.ultimate.ultimate] [dmz.form.beastforms.beast]", FormsRadialTest.underUltimate(stats));
    }

    /** Wears the right earring, carries the left one and asks the talked-to master for Potara until the fusion commits. */
    private List<String> potara() {
        HeldItem.wear("head_tech", new ItemStack(MainItems.POTHALA_RIGHT.get()));
        player.m_150109_().m_36054_(new ItemStack(MainItems.POTHALA_LEFT.get()));
        // Talks to Goku first, then closes the screen that opens, before the start request is
        // sent.
        ScreenInput.interact(goku);
        ScreenInput.close();
        // The request targets Goku's network id and carries the client's next sequence number.
        V090Network.request(V090Action.FUSION_POTARA_START, goku.m_19879_(), 0, V090ClientState.nextSequence());
        List<String> shown = new ArrayList<>();
        // Plays at most ten lines and stops as soon as the fusion takes hold; everything shown is
        // returned for the callers' checks.
        for (int line = 0; line < 10 && !V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        return shown;
    }
}
