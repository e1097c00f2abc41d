package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

/** DragonMineZ's Other World: a player who dies respawns there, on its arrival clouds, dead until revived. */
class OtherworldTest {
    @Test
    void dyingPutsThePlayerOnTheOtherWorldsClouds() {
        Screens.settle();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        StatsData stats = BodySwapService.stats(GameSession.get().player());
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        try {
            GameSession.play("/kill @s");
            ScreenInput.click("deathScreen.respawn");
            ServerPlayer player = GameSession.get().player();
            stats = BodySwapService.stats(player);
            assertEquals(HellService.OTHER_WORLD, player.m_9236_().m_46472_());
            assertTrue(player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()));
            assertFalse(stats.getStatus().isAlive());
        } finally {
            stats.getStatus().setAlive(true);
            stats.getStatus().setHasCreatedCharacter(created);
            home.put();
        }
    }
}
