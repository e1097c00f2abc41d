/*
 * Defines a stationary, undamageable announcer that reasserts its own name, tag, flags and full
 * health on every server m_8119_ call and periodically turns to face a nearby player. The damage
 * method, m_6673_, m_6094_ and m_6785_ return fixed answers, and no goals are registered.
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
        this.m_21557_(false);
        this.m_20331_(true);
        this.m_21530_();
    }

    @Override
    protected void m_8099_() {
        // Intentionally no AI goals: the announcer is a fixed broadcasting anchor.
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Velocity is zeroed before the client check, so this step runs on both sides.
        m_20334_(0D, 0D, 0D);
        if (m_9236_().f_46443_) return;
        m_21557_(false);
        m_20331_(true);
        m_6593_(Component.m_237113_("Announcer").m_130940_(ChatFormatting.GOLD));
        m_20340_(true);
        m_20049_("noeabosses.tournament_announcer");
        if (m_21223_() < m_21233_()) m_21153_(m_21233_());

        // Staggers the player lookup across five calls by entity id; floorMod keeps a negative
        // m_19879_() within 0 to 4, and id 12 looks whenever f_19797_ % 5 is 2.
        if (f_19797_ % 5 == Math.floorMod(m_19879_(), 5)) {
            Player nearby = m_9236_().m_45930_(this, 16.0D);
            if (nearby != null && !nearby.m_5833_()) m_21563_().m_24960_(nearby, 30F, 30F);
        }
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }
}
