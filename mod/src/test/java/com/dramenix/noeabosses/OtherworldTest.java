package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

/** DragonMineZ's Other World: a player who dies respawns there, on its arrival clouds, dead until revived; a fall onto the clouds does no harm. */
class OtherworldTest {
    private GameSession.Spot home;
    private StatsData stats;
    private boolean created;

    @BeforeEach
    void die() {
        Screens.settle();
        home = GameSession.Spot.ofPlayer();
        stats = BodySwapService.stats(GameSession.get().player());
        created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.play("/kill @s");
        ScreenInput.click("deathScreen.respawn");
        stats = BodySwapService.stats(GameSession.get().player());
    }

    @AfterEach
    void comeBack() {
        stats.getStatus().setAlive(true);
        stats.getStatus().setHasCreatedCharacter(created);
        home.put();
    }

    @Test
    void dyingPutsThePlayerOnTheOtherWorldsClouds() {
        ServerPlayer player = GameSession.get().player();
        assertEquals(HellService.OTHER_WORLD, player.m_9236_().m_46472_());
        assertTrue(player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()));
        assertFalse(stats.getStatus().isAlive());
    }

    @Test
    void aFallOntoTheCloudsHurtsNoOne() {
        ServerPlayer player = GameSession.get().player();
        player.m_6021_(player.m_20185_(), player.m_20186_() + 10.0D, player.m_20189_());
        GameSession.play("");
        GameSession.play("");
        assertTrue(HellService.cloud(player));
        assertEquals(player.m_21233_(), player.m_21223_());
    }
}
