package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** DragonMineZ's Other World: a player who dies respawns there, on its arrival clouds, dead until revived, and its cloud floor at y 2 bears the player; its tournament grounds are built; a dead player who right-clicks the Enma placed there is alive again in the living world. */
class OtherworldTest {
    private GameSession.Spot home;
    private StatsData stats;
    private boolean created;

    @BeforeEach
    void createACharacter() {
        Screens.settle();
        home = GameSession.Spot.ofPlayer();
        stats = BodySwapService.stats(GameSession.get().player());
        created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
    }

    @AfterEach
    void reviveAndGoHome() {
        ScreenInput.close();
        stats.getStatus().setAlive(true);
        stats.getStatus().setHasCreatedCharacter(created);
        home.put();
    }

    /** Kills the player and presses respawn on the death screen; returns the body the player respawned in, which is dead. */
    private ServerPlayer die() {
        GameSession.play("/kill @s");
        ScreenInput.click("deathScreen.respawn");
        ServerPlayer player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        assertFalse(stats.getStatus().isAlive());
        return player;
    }

    @Test
    void dyingPutsThePlayerOnTheOtherWorldsClouds() {
        ServerPlayer player = die();
        assertEquals(HellService.OTHER_WORLD, player.m_9236_().m_46472_());
        assertTrue(player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()));
    }

    @Test
    void theOtherWorldsCloudFloorAtYTwoHoldsAPlayerUnhurt() {
        ServerPlayer player = die();
        GameSession.play("/tp @s 0.5 3 0.5");
        GameSession.play("");
        assertEquals(3.0D, player.m_20186_());
        assertEquals(player.m_21233_(), player.m_21223_());
        assertTrue(player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()));
    }

    /** DragonMineZ builds its tournament grounds column by column; each column goes through the mod's guarded placement, which leaves its receipt. */
    @Test
    void theTournamentGroundsAreBuiltThroughTheModsGuardedPlacement() {
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        GameSession.play("");
        assertTrue(otherWorld.m_8055_(new BlockPos(0, 257, -1200)).m_60713_(MainBlocks.OTHERWORLD_CLOUD.get()));
        CompoundTag receipt = TerrainChunkData.get(otherWorld.m_6325_(0, -75)).m_128469_(NativeOtherworldTournamentProtection.RECEIPT);
        assertTrue(receipt.m_128471_("Complete"), receipt.toString());
        assertEquals(0, NativeTournamentBuildLifetime.ticketCount(otherWorld));
    }

    /** DragonMineZ places Enma by the arrival deck as the server starts. */
    @Test
    void rightClickingTheEnmaPlacedByTheArrivalDeckReturnsADeadPlayerToLife() {
        ServerPlayer player = die();
        List<String> shown = GameSession.play("!look dragonminez:master_enma");
        assertTrue(shown.get(0).startsWith("[looking at] entity.dragonminez.master_enma"), shown.toString());
        GameSession.play("!interact");
        assertTrue(stats.getStatus().isAlive());
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
    }
}
