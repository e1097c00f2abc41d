// Stand-in for the host mod's ki explosion: set up by its owner, added to the owner's level and fired for a number of ticks
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class KiExplosionEntity extends AbstractKiProjectile {
    private float maxRadius = 1.0F;
    private int[] colors = new int[3];
    private int fireTicks;

    public KiExplosionEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level, KiType.EXPLOSION);
    }

    public KiExplosionEntity(Level level, LivingEntity owner) {
        super(MainEntities.KI_EXPLOSION.get(), level, KiType.EXPLOSION);
        m_5602_(owner);
        m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }

    public void setupKiExplosion(ServerPlayer owner, float damage, int main, int border, int outline, int variant) {
        m_5602_(owner);
        this.damage = damage;
        this.colors = new int[]{main, border, outline};
        owner.m_284548_().m_7967_(this);
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void fireHability(int ticks) {
        this.fireTicks = ticks;
        setFiring(true);
    }
}
