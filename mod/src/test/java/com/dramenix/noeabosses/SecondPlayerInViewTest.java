/*
 * Tests what the console's client sees of a joined player. Each test joins Bob in a `try` and
 * always makes him leave in `finally`, advancing once so the client notices. The first test gives
 * the console's player the kisense skill, syncs the stats to the client and locks on to Bob. It
 * follows him to a new position and sees him vanish from the client's level after he leaves. The
 * second creates Bob's Namekian character out of view and checks his race texture is drawn once he
 * is near. The third has Bob lock on to a zombie that the console's player then hits, and compares
 * the health Bob's client sees with the server's.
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

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** Another player in view is in the client's level, moved as the server tracks it, with his stats: the console's player locks on to Bob and sees his race. */
class SecondPlayerInViewTest {
    @Test
    void theLockKeyLocksTheJoinedPlayerAheadAndFollowsHim() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        GameSession.get().join("Bob");
        try {
            // Bob's server-side player, looked up by name, supplies the entity id and coordinates
            // the client's copy is checked against.
            ServerPlayer bob = GameSession.get().server().m_6846_().m_11255_("Bob");
            GameSession.play("/tp Bob ~ ~ ~4");
            // The skill is registered with a maximum of at least 1, so setting it to level 1 below
            // stays within range.
            stats.getSkills().registerDefaultSkill("kisense", Math.max(1, stats.getSkills().getMaxSkillLevel("kisense")));
            stats.getSkills().setSkillLevel("kisense", 1);
            // The stats are sent to the client, because the lock-on key is read on the client
            // side.
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            GameSession.play("!look Bob");
            // Closes any open screen so the key press reaches the game rather than a menu.
            ScreenInput.close();
            ScreenInput.press(KeyBinds.LOCK_ON);
            assertNotNull(LockOnEvent.getLockedTarget());
            // Ids are compared because the locked target is the client's entity, not Bob's server
            // player.
            assertEquals(bob.m_19879_(), LockOnEvent.getLockedTarget().m_19879_());

            GameSession.play("/tp Bob ~2 ~ ~6");
            // After Bob is teleported, the locked entity's z matches the server's within 1e-6, so
            // the lock follows the tracked position.
            assertEquals(bob.m_20189_(), LockOnEvent.getLockedTarget().m_20189_(), 1.0E-6);
            GameSession.get().leave("Bob");
            // One advance lets the client process Bob's departure before its level is queried.
            GameSession.play("...");
            // The client's level yields nothing for Bob's old entity id once he has left.
            assertNull(GameSession.get().minecraft().f_91073_.m_6815_(bob.m_19879_()));
        } finally {
            GameSession.get().leave("Bob");
            LockOnEvent.unlock();
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            GameSession.play("...");
        }
    }

    @Test
    void bobCreatedOutOfViewIsDrawnWithHisRaceWhenHeComesIntoView() {
        GameSession.get().join("Bob");
        try {
            // Bob is 300 blocks away while he picks and confirms Namekian, so his character is
            // created out of the console's view.
            GameSession.play("/tp Bob ~300 ~ ~");
            GameSession.play("@Bob !click namekian");
            GameSession.play("@Bob !click Confirm");
            GameSession.play("/tp Bob ~ ~ ~4");
            GameSession.play("!look Bob");
            List<RenderType> drawn = GameSession.get().minecraft().m_91269_().m_110104_().drawn();
            // Bob is drawn with the render type for the Namekian race texture; the list of drawn
            // types is printed if not.
            assertTrue(drawn.contains(RenderType.m_110458_(ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/namekian.png"))), drawn.toString());
        } finally {
            GameSession.get().leave("Bob");
            GameSession.play("...");
        }
    }

    @Test
    void aZombieBobLocksOnToShowsOnHisClientTheHitTheConsolesPlayerGaveIt() {
        GameSession.get().join("Bob");
        try {
            // Bob gets the same kisense setup as the console's player in the first test, synced to
            // his own client, so his lock-on key can work.
            ServerPlayer bob = GameSession.createSaiyan("Bob");
            StatsData stats = BodySwapService.stats(bob);
            stats.getSkills().registerDefaultSkill("kisense", Math.max(1, stats.getSkills().getMaxSkillLevel("kisense")));
            stats.getSkills().setSkillLevel("kisense", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(bob), bob);
            GameSession.play("/tp Bob ~ ~ ~2");
            GameSession.play("/summon zombie ~3 ~ ~1");
            GameSession.play("@Bob !look zombie");
            GameSession.play("@Bob !key TAB");
            // Read right after Bob's TAB press, so the lock holds what Bob's client locked.
            LivingEntity seen = LockOnEvent.getLockedTarget();
            assertNotNull(seen);
            GameSession.play("!look zombie");
            GameSession.play("!attack");
            // The server's zombie is found by the id of the entity Bob locked, so both sides
            // describe the same zombie.
            LivingEntity zombie = (LivingEntity) GameSession.get().server().m_129783_().m_6815_(seen.m_19879_());
            assertTrue(zombie.m_21223_() < zombie.m_21233_());
            // Bob's locked copy shows the same reduced health as the server's zombie, so the
            // console player's hit reached Bob's client.
            assertEquals(zombie.m_21223_(), seen.m_21223_());
        } finally {
            LockOnEvent.unlock();
            // Removes every zombie so none is left for later tests.
            GameSession.play("/kill @e[type=minecraft:zombie]");
            GameSession.get().leave("Bob");
            GameSession.play("...");
        }
    }
}
