/*
 * Moves a player into spectator mode and back without losing flight state. capture records the
 * game mode id, the two ability flags, the fly skill's active flag and the flight mode into a
 * caller-owned tag. enter turns flight off and switches to SPECTATOR, and restore reads the tag
 * back. Call capture before enter, because enter writes nothing and restore does nothing unless
 * the tag holds spectatorStateVersion. Both enter and restore end by sending ProgressionSyncS2C to
 * the player and its trackers.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public final class TournamentSpectatorState {
    public static void capture(ServerPlayer p, CompoundTag t) {
        t.m_128405_("spectatorStateVersion", 1);
        t.m_128405_("gameMode", p.f_8941_.m_9290_().m_46392_());
        t.m_128379_("mayFly", p.m_150110_().f_35936_);
        t.m_128379_("flying", p.m_150110_().f_35935_);
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(value -> {
            StatsData stats = (StatsData) value;
            Skill fly = stats.getSkills().getSkill("fly");
            t.m_128379_("flySkillActive", fly != null && fly.isActive());
            t.m_128405_("flightMode", stats.getStatus().getFlightMode());
        });
    }

    public static void enter(ServerPlayer p) {
        // Returns early when m_5833_ is already true, leaving the flight settings and game mode
        // untouched.
        if (p.m_5833_()) return;
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(value -> {
            StatsData stats = (StatsData) value;
            Skill fly = stats.getSkills().getSkill("fly");
            if (fly != null) fly.setActive(false);
            stats.getStatus().setFlightMode(0);
        });
        p.m_143403_(GameType.SPECTATOR);
        p.m_9213_(p);
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
    }

    public static void restore(ServerPlayer p, CompoundTag t) {
        if (!t.m_128441_("spectatorStateVersion")) return;
        p.m_9213_(p);
        p.m_143403_(GameType.m_46393_(t.m_128451_("gameMode")));
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(value -> {
            StatsData stats = (StatsData) value;
            Skill fly = stats.getSkills().getSkill("fly");
            if (fly != null) fly.setActive(t.m_128471_("flySkillActive"));
            stats.getStatus().setFlightMode(t.m_128451_("flightMode"));
        });
        p.m_150110_().f_35936_ = t.m_128471_("mayFly");
        // Flying is restored only together with mayFly, so a stored mayFly of false with flying
        // true yields false.
        p.m_150110_().f_35935_ = p.m_150110_().f_35936_ && t.m_128471_("flying");
        p.m_6885_();
        NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
    }

    private TournamentSpectatorState() {
    }
}
