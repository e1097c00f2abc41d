/*
 * Fights a planet conquest to its end through direct network calls instead of screens. Land spawns
 * a planet, puts the player 20 blocks above it and requests entry by entity id. The test then asks
 * to conquer. Each round it strikes every living non-player tagged with this planet's id and a
 * non-blank role, stopping once the mission is complete or twelve rounds pass. It then checks the
 * planet's status, its owner and a rise in training points. A second conquer by the owner must
 * leave the mission complete.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A conquest mission fought to its end: its guardians fall to the player and the planet is paid out. */
class PlanetMissionCompletionTest {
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
        // Only a test that ends on the planet surface resets the current planet, and this happens
        // before the body is discarded.
        if (DeepSpaceTravel.PLANET_SURFACE.equals(player.m_9236_().m_46472_()))
            DeepSpaceEncounterService.resetCurrentPlanetForTest(player);
        if (planet != null) planet.m_146870_();
        DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
        home.put();
        GameSession.play("");
    }

    private void land() {
        GameSession.toDeepSpace();
        player.getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        GameSession.play("/noeaspace spawn_planet 1 0");
        // Here the last living planet body listed is taken, not the one nearest a point ahead.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof DeepSpacePlanetEntity body && body.m_6084_()) planet = body;
        }
        player.m_6021_(planet.getVisualCenter().f_82479_, planet.getVisualCenter().f_82480_ + planet.getVisualRadius() + 20.0D,
                planet.getVisualCenter().f_82481_);
        // Entry is requested by the body's entity id rather than through the travel key.
        DeepSpaceNetwork.requestPlanetEntry(planet.m_19879_());
        GameSession.play("");
        for (int line = 0; line < 10 && AtmosphereTravelService.active(player); line++) GameSession.play("");
    }

    private double tp() {
        // Yields 0.0 when the player carries no stats, so a missing capability reads as no
        // training points.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> ((StatsData) stats).getResources().getTrainingPointsExact()).orElse(0.0D);
    }

    @Test
    void defeatingThePlanetsGuardiansClaimsItAndPaysTheMission() {
        land();
        long id = planet.getPlanetId();
        ServerLevel surface = player.m_284548_();
        double before = tp();
        DeepSpaceNetwork.missionAction(id, PlanetMissionService.CONQUER);
        GameSession.play("");
        PlanetMissionData.Mission mission = PlanetMissionData.get(surface).mission(id);
        assertNotNull(mission);
        int felled = 0;
        for (int round = 0; round < 12 && !mission.complete; round++) {
            List<LivingEntity> foes = new ArrayList<>();
            for (Entity entity : surface.m_8583_()) {
                // A foe is a living non-player whose NoeaPlanetId equals this planet's id and
                // whose NoeaPlanetRole is not blank.
                if (entity instanceof LivingEntity living && !(entity instanceof ServerPlayer) && living.m_6084_()
                        && living.getPersistentData().m_128454_("NoeaPlanetId") == id
                        && !living.getPersistentData().m_128461_("NoeaPlanetRole").isBlank()) foes.add(living);
            }
            // Float.MAX_VALUE damage is dealt with the player as its source, so each foe falls to
            // him.
            for (LivingEntity foe : foes) foe.m_6469_(player.m_269291_().m_269075_(player), Float.MAX_VALUE);
            // Felled only feeds the failure message below.
            felled += foes.size();
            GameSession.play("");
        }
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(surface);
        // On failure, the message reports how many foes fell and the planet's saved stage.
        assertTrue(mission.complete, "open after " + felled + " foes, stage " + saved.getPlanetStage(id));
        assertTrue(saved.getPlanetStatus(id) != 0);
        assertEquals(player.m_20148_().toString(), saved.getPlanetOwnerUuid(id));
        assertTrue(tp() > before, "TP " + before + " -> " + tp());

        // The owner conquering his own world again opens no new mission.
        player.getPersistentData().m_128473_("NoeaMissionActionAt");
        DeepSpaceNetwork.missionAction(id, PlanetMissionService.CONQUER);
        GameSession.play("");
        assertTrue(PlanetMissionData.get(surface).mission(id).complete);
    }
}
