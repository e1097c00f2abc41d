/*
 * Sends the deep_space channel's client requests (Super Dash, Flow State and the flight trail) and
 * checks what the server and the client state make of them. Setup records the player's position
 * and stats NBT, unlocks combat with a test command and spawns a zombie 2.2 blocks ahead. Teardown
 * removes the zombie, returns the player to the start facing yaw 0, clears cooldowns and reloads
 * the stats. GameSession.play("...") lets the game run between a request and its checks, so that
 * charged moves can land.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.CloseRangeCombatKeyMappings;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;

import net.minecraft.client.KeyMapping;
import net.minecraft.nbt.CompoundTag;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/** The deep_space channel's requests from the client: Super Dash (Fly Clash), Flow State, the flight trail. */
class DeepSpaceRequestsTest {
    private ServerPlayer player;
    private Vec3 start;
    private Zombie zombie;
    private CompoundTag before;

    @BeforeEach
    void faceAZombieWithCombatUnlocked() {
        player = GameSession.get().player();
        start = player.m_20182_();
        before = BodySwapService.stats(player).save();
        GameSession.play("/noea test unlock_combat");
        // 2.2 blocks along +z puts the zombie in front of the player, whom zombieAhead turns to
        // yaw 0.
        zombie = zombieAhead(2.2);
    }

    @AfterEach
    void restore() {
        zombie.m_146870_();
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        GameSession.play("/noea test clear_cooldowns");
        BodySwapService.stats(player).load(before);
    }

    @Test
    void aSuperDashRequestChargesThenStrikesTheTargetAndStartsTheCooldown() {
        DeepSpaceNetwork.requestFlyClash(zombie.m_19879_(), SuperDashMode.STRAIGHT);
        // The dash is committed while it charges and released once the session has run. The zombie
        // must end hurt, past its starting z of start + 2.2, and the cooldown's end must be later
        // than the current game time.
        assertTrue(FlyClashService.isCommitted(player));
        GameSession.play("...");
        assertFalse(FlyClashService.isCommitted(player));
        assertTrue(zombie.m_21223_() < zombie.m_21233_());
        assertTrue(zombie.m_20182_().f_82481_ > start.f_82481_ + 2.2, "knocked back to " + zombie.m_20182_());
        assertTrue(FlyClashService.cooldownEnds(player) > player.m_9236_().m_46467_());
    }

    /** At the game's pace, the dash key tapped twice asks for the Super Dash at the zombie in aim, which starts its cooldown. */
    @Test
    void theDashKeyTappedTwiceDashesAtTheZombieInAim() {
        GameSession.play("!look zombie");
        // Paced mode runs the two R taps at the game's own speed, so the double tap is read as it
        // would be in play. The finally block turns pacing off even if the keys throw.
        GameSession.get().paced(true);
        try {
            GameSession.play("!key R R");
        } finally {
            GameSession.get().paced(false);
        }
        assertTrue(FlyClashService.cooldownEnds(player) > player.m_9236_().m_46467_());
    }

    @Test
    void aFlowStateRequestLocksBothFightersAndLandsBlows() {
        // Refills the player before the Flow State attack.
        GameSession.play("/noea test refill");
        // The attack button with the Flow State key held picks the zombie in the client's level under the reticle.
        KeyMapping.m_90837_(CloseRangeCombatKeyMappings.ACTIVATE.getKey(), true);
        try {
            GameSession.play("!attack");
        } finally {
            KeyMapping.m_90837_(CloseRangeCombatKeyMappings.ACTIVATE.getKey(), false);
        }
        // Both fighters must be locked into the exchange before the session runs and the blows
        // land.
        assertTrue(CloseRangeCombatService.isCommitted(player));
        assertTrue(CloseRangeCombatService.isCommitted(zombie));
        GameSession.play("...");
        assertTrue(zombie.m_21223_() < zombie.m_21233_());
    }

    @Test
    void theFlightTrailIsPassedOnWithItsFacingUntilItStops() {
        // The facing (0, 0, 2) comes back normalised to (0, 0, 1). Once the trail stops, the
        // lookup returns the fallback given as its second argument.
        DeepSpaceNetwork.updateFlightTrail(true, new Vec3(0.0, 0.0, 2.0));
        assertEquals(new Vec3(0.0, 0.0, 1.0), FastFlightAuraEvents.trailDirection(player.m_19879_(), Vec3.f_82478_));
        DeepSpaceNetwork.updateFlightTrail(false, new Vec3(0.0, 0.0, 2.0));
        assertEquals(Vec3.f_82478_, FastFlightAuraEvents.trailDirection(player.m_19879_(), Vec3.f_82478_));
    }

    private Zombie zombieAhead(double distance) {
        // Resets the player to the start with yaw and pitch 0, so the zombie placed at +distance
        // on z is straight ahead.
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        Zombie ahead = EntityType.f_20501_.m_20615_(player.m_284548_());
        ahead.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_ + distance);
        // Gravity is switched off so the zombie stays at the player's height instead of falling.
        ahead.m_20242_(true);
        player.m_284548_().m_7967_(ahead);
        return ahead;
    }
}
