/*
 * A stationary, invulnerable announcer mob that re-asserts its setup every server tick: zero
 * velocity, a visible gold Announcer name, a scoreboard tag and full health. It registers no
 * goals, refuses damage and pushing, and never despawns by distance. Its only action is to turn
 * its head toward the nearest player within 16 blocks who is not a spectator.
 */
package com.dramenix.noeabosses.entity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TournamentAnnouncerEntity extends PathfinderMob {
    public TournamentAnnouncerEntity(EntityType<? extends TournamentAnnouncerEntity> type, Level level) {
        super(type, level);
        m_21557_(false);
        m_20331_(true);
        m_21530_();
    }

    @Override protected void m_8099_() { }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20334_(0.0, 0.0, 0.0);
        if (m_9236_().f_46443_) {
            return;
        }
        // Re-applied each tick rather than relied on from construction or saved data.
        m_21557_(false);
        m_20331_(true);
        m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        m_20340_(true);
        m_20049_("noeabosses.tournament_announcer");
        if (m_21223_() < m_21233_()) m_21153_(m_21233_());
        // Runs once every 5 ticks, offset by entity id so that many announcers spread their player
        // searches across different ticks.
        if (f_19797_ % 5 == Math.floorMod(m_19879_(), 5)) {
            Player nearby = m_9236_().m_45930_(this, 16.0);
            if (nearby != null && !nearby.m_5833_()) {
                m_21563_().m_24960_(nearby, 30.0F, 30.0F);
            }
        }
    }

    @Override public boolean m_6469_(DamageSource source, float amount) { return false; }
    @Override public boolean m_6673_(DamageSource source) { return true; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6785_(double distanceToPlayer) { return false; }
}
