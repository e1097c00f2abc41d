/*
 * Spawns a zombie tagged noeabosses.bracket_fighter near the player, orders it to move 40 along x,
 * and at each client tick start records whether the client copy's m_20185_ value already equals
 * the server fighter's. Counting the matches over one played line measures how often the fighter's
 * movement reaches the client.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.Test;

/** A tournament fighter's moves reach the watching client every other tick, more often than a plain mob's every third. */
class TournamentTrackingTest {
    @Test
    void aBracketFightersMovesReachTheClientEveryOtherTick() {
        ServerPlayer player = GameSession.get().player();
        Zombie fighter = EntityType.f_20501_.m_20615_(player.m_284548_());
        fighter.m_20049_("noeabosses.bracket_fighter");
        fighter.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_() + 2.0D);
        fighter.m_20242_(true);
        player.m_284548_().m_7967_(fighter);
        // One entry per sampled client tick in which the copy exists; true means the copy matched
        // the server value at that moment.
        List<Boolean> current = new ArrayList<>();
        // The listener stays on the Forge bus after the test, so clearing this flag in finally is
        // what stops it recording.
        AtomicBoolean watching = new AtomicBoolean(true);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, event -> {
            // Only the START phase is sampled, giving at most one entry per client tick; a tick
            // with no client copy adds nothing.
            Entity copy = watching.get() && event.phase == TickEvent.Phase.START ? GameSession.get().minecraft().f_91073_.m_6815_(fighter.m_19879_()) : null;
            if (copy != null) current.add(copy.m_20185_() == fighter.m_20185_());
        });
        try {
            GameSession.play("");
            fighter.m_21573_().m_26519_(fighter.m_20185_() + 40.0D, fighter.m_20186_(), fighter.m_20189_(), 0.5D);
            // Samples from the first line, before the move order, are dropped, so only ticks of
            // movement count.
            current.clear();
            GameSession.play("");
        } finally {
            watching.set(false);
            fighter.m_146870_();
        }
        long updates = current.stream().filter(Boolean::booleanValue).count();
        // At least 9 matches in the 20 ticks accepts an update every other tick (10) with one tick
        // of slack, while updates every third tick would give only 6 or 7.
        assertTrue(updates >= 9, "client updates in 20 ticks: " + updates);
    }
}
