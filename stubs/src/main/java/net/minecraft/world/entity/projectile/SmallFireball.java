// Stand-in for Minecraft's small fireball: flies straight along its push, sets what it hits on fire and burns it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Projectile {
    private double xPower;
    private double yPower;
    private double zPower;

    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity shooter, double dx, double dy, double dz) {
        this(EntityType.f_20527_, level);
        m_5602_(shooter);
        m_7678_(shooter.m_20185_(), shooter.m_20186_(), shooter.m_20189_(), shooter.m_146908_(), shooter.m_146909_());
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length > 0.0D) {
            xPower = dx / length * 0.1D;
            yPower = dy / length * 0.1D;
            zPower = dz / length * 0.1D;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = m_9236_();
        if (level == null) return;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        if (!level.f_46443_) {
            // Unlike Minecraft, the first candidate in list order is taken, not the nearest.
            for (Entity candidate : level.m_6249_(this, m_20191_().m_82369_(m_20184_()).m_82400_(1.0D), this::m_5603_)) {
                if (!candidate.m_20191_().m_82400_(0.3D).m_82371_(from, to).isEmpty() && impact(new EntityHitResult(candidate))) break;
            }
            if (!m_213877_()) {
                HitResult block = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
                if (block.m_6662_() != HitResult.Type.MISS) impact(block);
            }
        }
        if (m_213877_()) return;
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20256_(m_20184_().m_82520_(xPower, yPower, zPower).m_82490_(0.95D));
        if (f_19797_ > 200) m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        // Fire stays even when the damage is refused, unlike Minecraft.
        target.m_20254_(5);
        target.m_6469_(m_269291_().m_269549_(), 5.0F);
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        // No fire is placed; Minecraft's small fireball can light the space beside the hit face.
        m_146870_();
    }
}
