package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestParser;
import com.dragonminez.common.quest.QuestRegistry;
import com.google.gson.JsonParser;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** DragonMineZ's quest progress: a player's kill counts toward an accepted quest, which completes once its objectives are done. */
class QuestProgressTest {
    @Test
    void killingTheTargetOfAnAcceptedQuestCompletesIt() {
        ServerPlayer player = GameSession.get().player();
        PlayerQuestData progress = BodySwapService.stats(player).getPlayerQuestData();
        String key = PlayerQuestData.sagaQuestKey("test_saga", 1);
        QuestRegistry.getAllQuests().put(key, QuestParser.parseQuest(JsonParser.parseString(
                "{\"id\": \"1\", \"type\": \"SAGA\", \"objectives\": [{\"type\": \"KILL\", \"entity\": \"minecraft:zombie\", \"count\": 1}]}").getAsJsonObject()));
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(zombie);
        progress.acceptQuest(key);
        try {
            zombie.m_6469_(player.m_284548_().m_269111_().m_269075_(player), 1000.0F);
            assertTrue(progress.isQuestCompleted(key));
        } finally {
            progress.getCompletedQuestIds().remove(key);
            progress.getAcceptedQuestIds().remove(key);
            QuestRegistry.getAllQuests().remove(key);
            zombie.m_146870_();
        }
    }
}
