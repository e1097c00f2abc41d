// Stand-in for Minecraft's WaterAvoidingRandomStrollGoal: an idle mob now and then walks to a random nearby spot, inside its home area when it has one.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob f_25725_;
    protected final double f_25729_;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.f_25725_ = mob;
        this.f_25729_ = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (f_25725_.m_20160_() || f_25725_.m_5448_() != null || f_25725_.m_217043_().m_188503_(120) != 0) return false;
        double centerX = f_25725_.m_20185_();
        double centerZ = f_25725_.m_20189_();
        int range = 10;
        if (f_25725_.m_21536_()) {
            centerX = f_25725_.m_21534_().m_123341_() + 0.5D;
            centerZ = f_25725_.m_21534_().m_123343_() + 0.5D;
            range = Math.max(1, (int) f_25725_.m_21535_());
        }
        // Any spot in the square at the mob's own height, water included; the game picks land
        // spots that vary in height and avoids water.
        wantedX = centerX + f_25725_.m_217043_().m_188503_(range * 2 + 1) - range;
        wantedY = f_25725_.m_20186_();
        wantedZ = centerZ + f_25725_.m_217043_().m_188503_(range * 2 + 1) - range;
        return true;
    }

    @Override
    public boolean m_8045_() {
        return !f_25725_.m_21573_().m_26571_() && !f_25725_.m_20160_();
    }

    @Override
    public void m_8056_() {
        f_25725_.m_21573_().m_26519_(wantedX, wantedY, wantedZ, f_25729_);
    }

    @Override
    public void m_8041_() {
        f_25725_.m_21573_().m_26573_();
    }
}
