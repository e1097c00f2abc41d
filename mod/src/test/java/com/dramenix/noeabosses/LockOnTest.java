package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's lock key locks the creature in front of the player once the player can sense ki, and nothing before. */
class LockOnTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private final int kisense = stats.getSkills().getSkillLevel("kisense");
    private final int max = stats.getSkills().getMaxSkillLevel("kisense");
    private Zombie zombie;

    @AfterEach
    void restore() {
        if (zombie != null) zombie.m_146870_();
        LockOnEvent.unlock();
        stats.getSkills().setSkillLevel("kisense", kisense);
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
        stats.getSkills().registerDefaultSkill("kisense", Math.max(1, max));
        senseKi(0);
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 4);
        player.m_284548_().m_7967_(zombie);
        GameSession.play("!look zombie");
        ScreenInput.close();
        ScreenInput.press(KeyBinds.LOCK_ON);
        assertNull(LockOnEvent.getLockedTarget());
        senseKi(1);
        ScreenInput.press(KeyBinds.LOCK_ON);
        assertNotNull(LockOnEvent.getLockedTarget());
        assertEquals(zombie.m_19879_(), LockOnEvent.getLockedTarget().m_19879_());
    }
}
