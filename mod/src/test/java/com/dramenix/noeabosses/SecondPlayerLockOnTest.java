package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Another player in view is in the client's level, moved as the server tracks it: the console's player locks on to Bob. */
class SecondPlayerLockOnTest {
    @Test
    void theLockKeyLocksTheJoinedPlayerAheadAndFollowsHim() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        GameSession.get().join("Bob");
        try {
            ServerPlayer bob = GameSession.get().server().m_6846_().m_11255_("Bob");
            GameSession.play("/tp Bob ~ ~ ~4");
            stats.getSkills().registerDefaultSkill("kisense", Math.max(1, stats.getSkills().getMaxSkillLevel("kisense")));
            stats.getSkills().setSkillLevel("kisense", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            GameSession.play("!look Bob");
            ScreenInput.close();
            ScreenInput.press(KeyBinds.LOCK_ON);
            assertNotNull(LockOnEvent.getLockedTarget());
            assertEquals(bob.m_19879_(), LockOnEvent.getLockedTarget().m_19879_());

            GameSession.play("/tp Bob ~2 ~ ~6");
            assertEquals(bob.m_20189_(), LockOnEvent.getLockedTarget().m_20189_(), 1.0E-6);
            GameSession.get().leave("Bob");
            GameSession.play("...");
            assertNull(GameSession.get().minecraft().f_91073_.m_6815_(bob.m_19879_()));
        } finally {
            GameSession.get().leave("Bob");
            LockOnEvent.unlock();
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            GameSession.play("...");
        }
    }
}
