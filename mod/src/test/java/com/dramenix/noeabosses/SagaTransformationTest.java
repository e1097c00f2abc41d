/*
 * Spawns the first-form Frieza near the player and deals 0.6 of his max health in one hit from the
 * player. It then scans the level's entities for living second-form Frieza. The first form must be
 * gone, and exactly one second form must exist with the same max health, at full health. The
 * finally block removes the second forms found, even when an assertion fails.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** A saga fighter worn down to half its health takes its next form in its place. */
class SagaTransformationTest {
    @Test
    void friezaWornDownTakesHisSecondFormWithHisHealthPool() {
        ServerPlayer player = GameSession.get().player();
        ServerLevel level = player.m_284548_();
        DBSagasEntity frieza = MainEntities.SAGA_FREEZER_FIRST.get().m_20615_(level);
        frieza.m_7678_(player.m_20185_() + 6.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        level.m_7967_(frieza);
        float pool = frieza.m_21233_();
        // 0.6 of the pool takes him past half in one hit; for example, 1000 max and 600 damage
        // leaves 400.
        frieza.m_6469_(level.m_269111_().m_269075_(player), pool * 0.6F);
        List<DBSagasEntity> second = new ArrayList<>();
        for (var entity : level.m_8583_()) {
            if (entity instanceof DBSagasEntity saga && saga.m_6095_() == MainEntities.SAGA_FREEZER_SECOND.get() && saga.m_6084_()) second.add(saga);
        }
        try {
            assertFalse(frieza.m_6084_());
            assertEquals(1, second.size());
            assertEquals(pool, second.get(0).m_21233_());
            assertTrue(second.get(0).m_21223_() == second.get(0).m_21233_(), "the new form starts whole");
        } finally {
            second.forEach(DBSagasEntity::m_146870_);
        }
    }
}
