/*
 * Switches the session player's fly skill on in native or combat flight mode and checks
 * client-side movement. In combat mode the player must hover with zero vertical motion, and in
 * native mode holding jump must climb. A forward flight with a double tap of the control key must
 * reach Sonic Break tier 1. The fields snapshot the skill level, cap, active flag, flight mode,
 * character flag, training points and position when the test instance is built, and land puts all
 * of them back, resyncs and plays one more turn.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.SonicFlightClient;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** In DragonMineZ's combat flight the player hovers where it stops instead of sinking. */
class CombatFlightTest {
    private final ServerPlayer player = GameSession.get().player();
    /**
     * If the capability is missing, this null makes the field initializers below throw
     * NullPointerException, so the test fails before it runs.
     */
    private final StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    private final int level = stats.getSkills().getSkillLevel("fly");
    private final boolean active = stats.getSkills().isSkillActive("fly");
    private final int mode = stats.getStatus().getFlightMode();
    private final int max = stats.getSkills().getMaxSkillLevel("fly");
    private final boolean created = stats.getStatus().isHasCreatedCharacter();
    private final double points = stats.getResources().getTrainingPointsExact();
    private final GameSession.Spot home = GameSession.Spot.ofPlayer();

    @AfterEach
    void land() {
        stats.getSkills().setSkillLevel("fly", level);
        // The skill's cap is registered again with the remembered maximum, which undoes the raised
        // cap that fly or the catalog purchases left behind.
        stats.getSkills().registerDefaultSkill("fly", max);
        stats.getSkills().setSkillActive("fly", active);
        stats.getStatus().setFlightMode(mode);
        stats.getStatus().setHasCreatedCharacter(created);
        stats.getResources().setTrainingPointsExact(points);
        home.put();
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("...");
    }

    @Test
    void combatFlightHoversWithoutInput() {
        // Mode 1 is combat flight; one turn later the client must report flying and a vertical
        // motion of exactly 0.0.
        fly(1);
        GameSession.play("...");
        assertTrue(GameSession.get().minecraft().f_91074_.m_150110_().f_35935_);
        assertEquals(0.0D, GameSession.get().minecraft().f_91074_.m_20184_().f_82480_);
    }

    /** In native flight the jump key held climbs. */
    @Test
    void nativeFlightClimbsWhileJumpIsHeld() {
        fly(0);
        // Twenty blocks of height give room to climb and keep the ground out of the way.
        GameSession.play("/tp @s ~ ~20 ~");
        double height = player.m_20186_();
        GameSession.play("!keydown SPACE");
        GameSession.play("!keyup SPACE");
        // The climb must exceed one block over the press and release; the failure message reports
        // both heights.
        assertTrue(player.m_20186_() > height + 1.0D, "at " + player.m_20186_() + " from " + height);
    }

    /** Switches flight on in that mode, native (0) or combat (1). */
    private void fly(int flightMode) {
        // Math.max keeps the cap and the level at least 1, so flight works even if the player
        // started with level 0.
        stats.getSkills().registerDefaultSkill("fly", Math.max(1, max));
        stats.getSkills().setSkillLevel("fly", Math.max(1, level));
        stats.getSkills().setSkillActive("fly", true);
        stats.getStatus().setFlightMode(flightMode);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /** A double tap of the sonic key while flying forward breaks into Sonic Break, far faster than combat flight. */
    @Test
    void sonicBreakOnADoubleTapWhileFlyingForward() {
        // Flight's first eight levels are bought from DragonMineZ's skills catalog, which gives it ten.
        stats.getSkills().removeSkill("fly");
        // The points are set before the eight upgrade packets so every purchase can be paid.
        stats.getResources().setTrainingPointsExact(36_000);
        for (int bought = 0; bought < 8; bought++) GameSession.send(new UpdateSkillC2S("fly", UpdateSkillC2S.SkillAction.UPGRADE));
        stats.getSkills().setSkillActive("fly", true);
        stats.getStatus().setFlightMode(1);
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        stats.getResources().setCurrentStamina(stats.getMaxStamina());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        // Facing level ahead: the boost flies the player along its look.
        GameSession.play("/tp @s ~ ~20 ~ 0 0");
        GameSession.play("!keydown W");
        GameSession.play("!key LEFT_CONTROL LEFT_CONTROL");
        // The two control presses while W is held must reach tier 1; the stop reason is reported
        // if they do not.
        assertEquals(1, SonicFlightClient.tier(), SonicFlightClient.stopReason());
        assertTrue(GameSession.get().minecraft().f_91074_.m_20184_().m_165924_() > 0.8D);
        GameSession.play("!keyup W");
        // Releasing forward drops Sonic Break back to tier 0.
        assertEquals(0, SonicFlightClient.tier());
    }
}
