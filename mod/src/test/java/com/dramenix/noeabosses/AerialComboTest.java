/*
 * Sets up a flying player with experimental combat on and a zombie 1.5 blocks ahead, then measures
 * how much health one locked-on light press takes from it. faceAZombie records the player's
 * position, the combat toggle and a saved stats tag before it changes anything, so restore can put
 * each of them back. lossFromALockedOnLightPress is the probe both tests share: it sends a
 * lock-on, a light press and a light release through UniverseCombatNetwork, then lets the game
 * advance. Tagging the zombie as protected must turn the same probe's result into exactly zero.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/** The experimental aerial combo: a flying fighter's locked-on light press strikes a legal foe and spares a protected one. */
class AerialComboTest {
    private ServerPlayer player;
    private StatsData stats;
    private Vec3 start;
    private boolean combat;
    private CompoundTag before;
    private Zombie zombie;

    @BeforeEach
    void faceAZombie() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        start = player.m_20182_();
        combat = ExperimentalFeatures.combat(player);
        // Saved before any edit below, so stats.load in restore rolls back the fly skill, the
        // flight mode and the character flag together.
        before = stats.save();
        stats.getStatus().setHasCreatedCharacter(true);
        // Flight learned afresh: a fly skill left at level 0 (as Hell's loan leaves it) would cap the level.
        stats.getSkills().removeSkill("fly");
        stats.getSkills().setSkillLevel("fly", 1);
        stats.getSkills().getSkill("fly").setActive(true);
        stats.getStatus().setFlightMode(1);
        // Combat is switched through the command; restore replays it with the remembered value, on
        // or off.
        GameSession.play("/noea experimental combat on");
        GameSession.play("/noea test refill");
        // Both rotation angles set to 0 point the player toward positive z, the side where the
        // zombie is placed 1.5 blocks away.
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_ + 1.5);
        zombie.m_20242_(true);
        player.m_284548_().m_7967_(zombie);
    }

    @AfterEach
    void restore() {
        zombie.m_146870_();
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        stats.load(before);
        GameSession.play("/noea experimental combat " + (combat ? "on" : "off"));
    }

    private float lossFromALockedOnLightPress() {
        float health = zombie.m_21223_();
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // The three inputs take consecutive sequence numbers (sequence, +1, +2), which fixes their
        // order: lock-on first, then press, then release.
        long sequence = System.nanoTime();
        // Only the lock-on input carries 1 in the fourth argument; the press and release carry 0
        // and target the same zombie UUID.
        UniverseCombatNetwork.input(UniverseCombatNetwork.CONTEXT, sequence, zombie.m_20148_(), 1, dimension);
        UniverseCombatNetwork.input(UniverseCombatNetwork.LIGHT_DOWN, sequence + 1, zombie.m_20148_(), 0, dimension);
        UniverseCombatNetwork.input(UniverseCombatNetwork.LIGHT_UP, sequence + 2, zombie.m_20148_(), 0, dimension);
        // The command's output is ignored; playing it lets the game advance so the queued hit
        // resolves before health is read again.
        GameSession.play("/noea help");
        // Positive when the hit landed; for example, 20.0 before and 14.0 after returns 6.0.
        return health - zombie.m_21223_();
    }

    @Test
    void aLightPressOnALockedFoeLandsAnAerialHit() {
        assertTrue(lossFromALockedOnLightPress() > 0.0F);
    }

    @Test
    void aProtectedTargetIsNotStruck() {
        // With this tag the zombie counts as protected, so the loss must be exactly 0.0F rather
        // than merely small.
        zombie.m_20049_("noeabosses.tournament_announcer");
        assertEquals(0.0F, lossFromALockedOnLightPress());
    }
}
