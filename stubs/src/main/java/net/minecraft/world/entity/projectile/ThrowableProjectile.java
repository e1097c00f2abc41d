// Stand-in for Minecraft's thrown projectile: each tick it finds what its path hits (entities first, then blocks), moves by its motion, slows and falls by its gravity.
package net.minecraft.world.entity.projectile;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) {
        this(type, level);
        m_6034_(x, y, z);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_(), level);
        m_5602_(shooter);
    }

    protected float m_7139_() {
        return 0.03F;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        if (level == null) return;
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = null;
        // Hits are sought only on the server here; Minecraft's thrown projectile seeks them on the
        // client too.
        if (!level.f_46443_) {
            List<Entity> candidates = level.m_6249_(this, m_20191_().m_82369_(motion).m_82400_(1.0D), this::m_5603_);
            Entity nearest = null;
            double best = Double.MAX_VALUE;
            for (Entity candidate : candidates) {
                if (candidate.m_20191_().m_82400_(0.3D).m_82371_(from, to).isEmpty()) continue;
                double distance = candidate.m_20238_(from);
                if (distance < best) {
                    best = distance;
                    nearest = candidate;
                }
            }
            // An entity on the path wins even behind a block; Minecraft hits an entity only if it
            // is nearer than the block.
            if (nearest != null) hit = new EntityHitResult(nearest);
            else {
                HitResult block = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (block.m_6662_() != HitResult.Type.MISS) hit = block;
            }
        }
        if (hit != null) impact(hit);
        if (m_213877_()) return;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        float drag = m_20069_() ? 0.8F : 0.99F;
        Vec3 slowed = m_20184_().m_82490_(drag);
        if (!m_20068_()) slowed = new Vec3(slowed.f_82479_, slowed.f_82480_ - m_7139_(), slowed.f_82481_);
        m_20256_(slowed);
    }
}
