/*
 * Drives one saga quest from start to finish through the client's input lines. setUp saves the
 * player's quest data and training points, then places a quest NPC beside the player. The test
 * accepts the quest, kills the fighter and turns the quest in, all by dialogue clicks and console
 * commands. Teardown removes both spawned entities and loads the saved state back. The steps must
 * run in this order, because each assertion reads the StatsData state that the step before it
 * left.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's quests from a quest NPC: its dialogue offers the next saga quest, killing the quest's fighter completes it, and the turn-in at the NPC pays its reward. */
class QuestProgressTest {
    private ServerPlayer player;
    private StatsData stats;
    /**
     * Saved quest data; restore loads it back so that the accepted and completed quest does not
     * carry into later tests.
     */
    private CompoundTag quests;
    /**
     * Training points before the test. The reward assertion adds 1000 to this value, and restore
     * writes it back.
     */
    private double trainingPoints;
    private QuestNPCEntity npc;
    /**
     * Stays null if the test fails before Raditz is created, which is why restore checks it first.
     */
    private LivingEntity raditz;

    @BeforeEach
    void standBesideAQuestNpc() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        quests = stats.getPlayerQuestData().save();
        trainingPoints = stats.getResources().getTrainingPointsExact();
        npc = MainEntities.QUEST_NPC.get().m_20615_(player.m_284548_());
        npc.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        npc.m_20242_(true);
        player.m_284548_().m_7967_(npc);
    }

    @AfterEach
    void restore() {
        npc.m_146870_();
        if (raditz != null) raditz.m_146870_();
        ScreenInput.close();
        stats.getPlayerQuestData().load(quests);
        stats.getResources().setTrainingPointsExact(trainingPoints);
        // The stats are synced after both restores so that the client's copy matches the restored
        // server values again.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    @Test
    void theFirstSaiyanQuestTakenFromTheNpcIsCompletedByKillingRaditzAndPaysAtItsTurnIn() {
        // The key is built from the saga id and quest number 1, and both the accept check and the
        // completion check look up this same key.
        String key = PlayerQuestData.sagaQuestKey("saiyan_saga", 1);
        ScreenInput.interact(npc);
        // The button label is matched as the console prints it: the dialogue key, then the saga
        // name and quest number.
        ScreenInput.click("gui.dragonminez.dialogue.quest.accept Saiyan Saga, 1");
        assertTrue(stats.getPlayerQuestData().isQuestAccepted(key));
        ScreenInput.close();

        // Raditz is created from the registry by id. The 1.0F set just below is what lets the
        // single attack complete the quest.
        raditz = (LivingEntity) ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("dragonminez:saga_raditz")).m_20615_(player.m_284548_());
        raditz.m_6034_(player.m_20185_() - 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(raditz);
        raditz.m_21153_(1.0F);
        GameSession.play("!look dragonminez:saga_raditz");
        GameSession.play("!attack");
        // Completion is checked right after the attack, so the kill must register while that
        // console line is handled.
        assertTrue(stats.getPlayerQuestData().isQuestCompleted(key));

        ScreenInput.interact(npc);
        List<String> shown = ScreenInput.click("gui.dragonminez.dialogue.quest.turn_in Saiyan Saga, 1");
        // The trailing space is part of the expected text, and the check fails without it.
        assertTrue(shown.contains("message.dragonminez.quest.completed "), shown.toString());
        // The reward is exactly 1000 training points over the saved total, and the 1.0E-6
        // tolerance absorbs double rounding.
        assertEquals(trainingPoints + 1000, stats.getResources().getTrainingPointsExact(), 1.0E-6);
    }
}
