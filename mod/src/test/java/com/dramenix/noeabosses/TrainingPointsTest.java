/*
 * Marks the player's DragonMineZ status as having a created character and as alive, then checks
 * that training points rise over six played lines and when a zombie beside the player takes 1000
 * damage from a source built from the player. Teardown puts back the created-character flag
 * recorded in setup.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** DragonMineZ's training points: a created character gains them passively over time and from a kill. */
class TrainingPointsTest {
    private ServerPlayer player;
    private StatsData stats;
    private boolean created;

    @BeforeEach
    void createACharacter() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        // Recorded so teardown can restore it.
        created = stats.getStatus().isHasCreatedCharacter();
        // Set before every test, since both tests expect points to accrue for a created character.
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
    }

    @AfterEach
    void restore() {
        stats.getStatus().setHasCreatedCharacter(created);
    }

    @Test
    void passiveTrainingAddsPointsEveryFiveSeconds() {
        double before = stats.getResources().getTrainingPoints();
        // Six lines give the passive timer time to fire at least once; any increase passes.
        for (int line = 0; line < 6; line++) GameSession.play("");
        assertTrue(stats.getResources().getTrainingPoints() > before, before + " then " + stats.getResources().getTrainingPoints());
    }

    @Test
    void aKillGivesTheKillerPoints() {
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_7678_(player.m_20185_() + 2.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(zombie);
        double before = stats.getResources().getTrainingPoints();
        // 1000 damage is far above a zombie's health, so the kill happens in this call and the
        // points are checked without playing a line.
        zombie.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 1000.0F);
        assertTrue(stats.getResources().getTrainingPoints() > before, before + " then " + stats.getResources().getTrainingPoints());
    }
}
