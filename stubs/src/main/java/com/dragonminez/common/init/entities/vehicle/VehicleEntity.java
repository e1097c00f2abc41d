// Stand-in for the host mod's rideable vehicle base: a mob that takes aboard the player who right-clicks it, carries a rider and lets it off beside it, faces where its rider faces, moves only as its rider steers it and takes no hits from its rider
package com.dragonminez.common.init.entities.vehicle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class VehicleEntity extends Mob {
    public VehicleEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** The first passenger steers. */
    @Override
    public LivingEntity m_6688_() {
        return this.m_146895_() instanceof LivingEntity rider ? rider : null;
    }

    /** Right-clicked (not sneaking) while it carries no one, it takes the player aboard; the server seats the player. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player.m_6144_() || m_20160_()) return InteractionResult.PASS;
        if (!m_9236_().f_46443_) player.m_7998_(this, false);
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Its rider gets off beside it, to the rider's right. */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        double side = Math.toRadians(passenger.m_146908_() + 90.0F);
        double distance = (m_20205_() + passenger.m_20205_()) / 2.0D + 0.5D;
        return new Vec3(m_20185_() - Math.sin(side) * distance, m_20186_(), m_20189_() + Math.cos(side) * distance);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        if (attacker != null && attacker.m_20202_() == this) return false;
        return super.m_6469_(source, amount);
    }

    /** Ridden, it moves only as its rider steers it, so it neither falls nor drifts. */
    @Override
    public void m_7023_(Vec3 input) {
        LivingEntity rider = this.m_6688_();
        if (rider != null) this.m_146922_(rider.m_146908_());
        else super.m_7023_(input);
    }
}
