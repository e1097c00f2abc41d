package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DeepSpaceKeyMappings;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Landing on a generated planet from Deep Space with the travel key, and the conquest started from the mission screen. */
class PlanetLandingTest {
    private ServerPlayer player;
    private GameSession.Spot home;
    private DeepSpacePlanetEntity planet;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        home = GameSession.Spot.ofPlayer();
    }

    @AfterEach
    void goHome() {
        if (planet != null) planet.m_146870_();
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        home.put();
        GameSession.play("");
    }

    /** Travels to Deep Space, spawns planet 1 ahead, flies above it and presses the travel key. */
    private void land() {
        GameSession.toDeepSpace();
        player.getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // Deep Space populates its own bodies every four seconds: the one wanted is the one 135 blocks ahead.
        Vec3 ahead = player.m_20182_().m_82549_(player.m_20154_().m_82490_(135.0D));
        GameSession.play("/noeaspace spawn_planet 1 0");
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof DeepSpacePlanetEntity body && body.m_6084_()
                    && (planet == null || body.m_20238_(ahead) < planet.m_20238_(ahead))) planet = body;
        }
        player.m_6021_(planet.getVisualCenter().f_82479_, planet.getVisualCenter().f_82480_ + planet.getVisualRadius() + 20.0D,
                planet.getVisualCenter().f_82481_);
        GameSession.play("");
        ScreenInput.press(DeepSpaceKeyMappings.TRAVEL_TO_PLANET);
        for (int line = 0; line < 10 && AtmosphereTravelService.active(player); line++) GameSession.play("");
    }

    @Test
    void aPlayerLandsOnAPlanetAndTakesOnItsMission() {
        land();
        assertFalse(AtmosphereTravelService.active(player));
        assertEquals(DeepSpaceTravel.PLANET_SURFACE, player.m_9236_().m_46472_());
        ServerLevel surface = player.m_284548_();
        int ground = surface.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, player.m_146903_(), player.m_146907_());
        assertTrue(ground > surface.m_141937_() && ground <= player.m_146904_(), "ground at " + ground + ", player at " + player.m_20182_());
        assertFalse(surface.m_8055_(new BlockPos(player.m_146903_(), ground - 1, player.m_146907_())).m_60795_());

        ScreenInput.press(DeepSpaceKeyMappings.GALAXY_MAP);
        ScreenInput.click("Current planet / co-op mission");
        ScreenInput.click("Start conquest");
        ScreenInput.click("gui.yes");
        ScreenInput.close();
        long id = planet.getPlanetId();
        PlanetMissionData.Mission mission = PlanetMissionData.get(surface).mission(id);
        assertNotNull(mission);
        assertEquals(player.m_20148_(), mission.owner);
    }

    /** The render chunk drawing the section of that block. */
    private static ChunkRenderDispatcher.RenderChunk drawing(BlockPos block) {
        BlockPos section = new BlockPos(block.m_123341_() & ~15, block.m_123342_() & ~15, block.m_123343_() & ~15);
        for (ChunkRenderDispatcher.RenderChunk chunk : GameSession.get().minecraft().f_91060_.viewArea().f_110843_) {
            if (chunk.m_112839_().equals(section)) return chunk;
        }
        return null;
    }

    @Test
    void crossingThePlanetsSeamMovesTheRenderedTerrainWithThePlayer() {
        land();
        PlanetRegionData.Region region = PlanetRegionData.get(player.m_284548_()).get(planet.getPlanetId());
        double seam = region.x() + region.width() / 2.0D;
        player.m_6021_(seam - 1.5D, player.m_20186_(), region.z() + 0.5D);
        GameSession.play("");
        ChunkRenderDispatcher.RenderChunk beyond = drawing(BlockPos.m_274561_(seam + 1.5D, player.m_20186_(), region.z() + 0.5D));
        player.m_6021_(seam + 1.5D, player.m_20186_(), region.z() + 0.5D);
        for (int line = 0; line < 10 && player.m_20185_() > seam; line++) GameSession.play("");
        assertTrue(player.m_20185_() < region.x(), "the player wrapped to " + player.m_20182_());
        assertNotNull(beyond);
        assertEquals(beyond, drawing(player.m_20183_()));
    }

    @Test
    void thePlanetsWildlifeSpawnsAroundTheLandedPlayer() {
        // This session's planet 1 is lifeless at the default chance of life.
        int chance = V1Config.WILDLIFE_LIFE_CHANCE.get();
        V1Config.WILDLIFE_LIFE_CHANCE.set(100);
        List<Entity> wildlife = new ArrayList<>();
        try {
            land();
            for (int line = 0; line < 30 && wildlife.isEmpty(); line++) {
                GameSession.play("");
                for (Entity entity : player.m_284548_().m_8583_()) {
                    // Only what spawned within the client's tracking range (an animal's: 80 blocks) is sent to it.
                    if (entity.getPersistentData().m_128471_("NoeaWildlife") && entity.m_6084_()
                            && Math.hypot(entity.m_20185_() - player.m_20185_(), entity.m_20189_() - player.m_20189_()) < 80.0D) {
                        wildlife.add(entity);
                    }
                }
            }
        } finally {
            V1Config.WILDLIFE_LIFE_CHANCE.set(chance);
            wildlife.forEach(Entity::m_146870_);
        }
        assertFalse(wildlife.isEmpty());
    }
}
