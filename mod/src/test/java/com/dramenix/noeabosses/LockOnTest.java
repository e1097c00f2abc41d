/*
 * Exercises DragonMineZ's lock key through real key presses against one zombie placed four blocks
 * ahead of the player. Each instance records the player's kisense level, its maximum and the race
 * when built. restore unlocks, turns the evil eye off, writes those values back and resyncs the
 * client. senseKi sets the level and syncs it, so client and server agree before each press.
 * zombieAhead spawns the target, turns the player to it and closes any screen.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's lock key locks the creature in front of the player once the player can sense ki, and nothing before; a grown player aims at its middle. */
class LockOnTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Read as the instance is built, before any test changes them, and written back by restore.
     */
    private final int kisense = stats.getSkills().getSkillLevel("kisense");
    private final int max = stats.getSkills().getMaxSkillLevel("kisense");
    private final String race = stats.getCharacter().getRace();
    private Zombie zombie;

    @AfterEach
    void restore() {
        if (zombie != null) zombie.m_146870_();
        LockOnEvent.unlock();
        GameSession.play("/noea demon evil_eye off");
        stats.getCharacter().setRace(race);
        stats.getSkills().setSkillLevel("kisense", kisense);
        // The maximum is registered again because both tests raise it to at least one.
        stats.getSkills().registerDefaultSkill("kisense", max);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("...");
    }

    private void senseKi(int level) {
        stats.getSkills().setSkillLevel("kisense", level);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    @Test
    void theLockKeyLocksTheSensedZombieAhead() {
        // A maximum of at least one lets level one be set below.
        stats.getSkills().registerDefaultSkill("kisense", Math.max(1, max));
        senseKi(0);
        zombieAhead();
        ScreenInput.press(KeyBinds.LOCK_ON);
        // At kisense level zero the key locks nothing.
        assertNull(LockOnEvent.getLockedTarget());
        senseKi(1);
        ScreenInput.press(KeyBinds.LOCK_ON);
        assertNotNull(LockOnEvent.getLockedTarget());
        // At level one the same press locks this zombie, compared by entity id.
        assertEquals(zombie.m_19879_(), LockOnEvent.getLockedTarget().m_19879_());
    }

    private void zombieAhead() {
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4);
        zombie.m_21557_(true);
        player.m_284548_().m_7967_(zombie);
        GameSession.play("!look zombie");
        // Closing any open screen lets the key press that follows reach the game.
        ScreenInput.close();
    }

    @Test
    void aPlayerGrownByTheEvilEyeAimsLowerThanTheLockedTargetsEyes() {
        stats.getSkills().registerDefaultSkill("kisense", Math.max(1, max));
        senseKi(1);
        zombieAhead();
        ScreenInput.press(KeyBinds.LOCK_ON);
        // Race, evil eye and a level 2 form for Tester are set after the lock is taken, so the
        // player grows while already locked.
        stats.getCharacter().setRace("demon");
        GameSession.play("/noea demon evil_eye on");
        GameSession.play("/noea test data evil_eye_form Tester 2");
        LocalPlayer seen = GameSession.get().minecraft().f_91074_;
        Vec3 toEyes = LockOnEvent.getLockedTarget().m_20299_(1.0F).m_82546_(seen.m_20299_(1.0F));
        // The pitch toward the target's eyes is the negated atan2 of the height difference over
        // the horizontal distance. For example, eyes 1 above over 4 across give about -14 degrees,
        // so the value read from m_146909_ must exceed about -13 and aim below the eyes.
        double eyesPitch = -Math.toDegrees(Math.atan2(toEyes.f_82480_, Math.hypot(toEyes.f_82479_, toEyes.f_82481_)));
        assertTrue(seen.m_146909_() > eyesPitch + 1.0D, seen.m_146909_() + " " + eyesPitch);
    }
}
