/*
 * Checks whether God Ki enhancement survives the player's active form, and how divine immortality
 * handles fatal blows to a tagged zombie and to a granted player. Setup records the race, the
 * active form group and form, and whether the Buu saga quest is complete. Teardown discards any
 * zombie and restores the race and form, clears the stack form, and removes the quest only if the
 * test completed it. It then revokes immortality, heals the player to full and runs a session
 * command, as enhancedAfterASecond does.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** God Ki enhancement kept or dropped as the player's form changes, and divine immortality under fatal blows. */
class DivineCombatRulesTest {
    private ServerPlayer player;
    private Character character;
    private String race, group, form;
    private boolean buuDone;
    private static final String BUU = PlayerQuestData.sagaQuestKey("buu_saga", 35);
    private Zombie zombie;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        character = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getCharacter();
        race = character.getRace();
        group = character.getActiveFormGroup();
        form = character.getActiveForm();
        buuDone = quests().isQuestCompleted(BUU);
    }

    private PlayerQuestData quests() {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null).getPlayerQuestData();
    }

    @AfterEach
    void restore() {
        if (zombie != null) zombie.m_146870_();
        character.setRace(race);
        character.setActiveForm(group, form);
        character.clearActiveStackForm();
        if (!buuDone) quests().getCompletedQuestIds().remove(BUU);
        DivineImmortalityEvents.revokeImmortality(player);
        player.m_21153_(player.m_21233_());
        GameSession.play("/noea help");
    }

    /**
     * Sets the base form, stacks the godki enhancement on top, runs a session command so the
     * server can act, and then reads whether the enhancement is still active.
     */
    private boolean enhancedAfterASecond(String formGroup, String formName) {
        character.setActiveForm(formGroup, formName);
        character.setActiveStackForm(GodKiEnhancementRules.ENHANCEMENT_GROUP, "godki");
        GameSession.play("/noea help");
        return GodKiEnhancementRules.isEnhancementActive(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    @Test
    void godKiEnhancementStaysOnALedgerFormAndIsDroppedOnDivineOrUnlistedForms() {
        // Being a Saiyan with the Buu saga done is the setup here. The base form ("", "") keeps
        // the enhancement and records the ledger identity "saiyan/base/base". SSGSS in the
        // god-forms group drops it, and so does a group the rules do not list.
        character.setRace("saiyan");
        quests().completeQuest(BUU);
        assertTrue(enhancedAfterASecond("", ""));
        assertEquals("saiyan/base/base", player.getPersistentData().m_128461_("NoeaGodKiLedgerIdentity"));
        assertFalse(enhancedAfterASecond(GodKiEnhancementRules.GOD_FORMS_GROUP, "ssgss"));
        assertFalse(enhancedAfterASecond("noeatestgroup", "noeatestform"));
    }

    @Test
    void anImmortalFoeSurvivesAFatalBlowAtTheFloorAndShrugsOffHitsThere() {
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_() + 3.0, player.m_20186_(), player.m_20189_() - 3.0);
        player.m_284548_().m_7967_(zombie);
        zombie.m_20049_(DivineImmortalityEvents.IMMORTAL_TAG);

        // A 1000-damage player attack must leave the tagged zombie alive at exactly 1.0 health.
        zombie.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1000.0F);
        assertTrue(zombie.m_6084_());
        assertEquals(1.0F, zombie.m_21223_());
        // Zeroes the hurt-cooldown counter, so a refused hit cannot be put down to the hit coming
        // too soon. A 5-damage hit at the floor must still be refused.
        zombie.f_19802_ = 0;
        assertFalse(zombie.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 5.0F));
    }

    @Test
    void anImmortalPlayerStruckDownBeginsRecoveryInsteadOfDying() {
        DivineImmortalityEvents.grantImmortality(player);
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        // 100,000 mob damage from a zombie that was never added to the level must leave the
        // immortal player alive and recovering.
        player.m_6469_(player.m_284548_().m_269111_().m_269333_(zombie), 100_000.0F);
        assertTrue(player.m_6084_());
        assertTrue(DivineImmortalityEvents.recovering(player));
    }
}
