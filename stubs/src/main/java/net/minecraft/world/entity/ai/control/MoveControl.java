// Stand-in for Minecraft's move control: walks the mob straight toward a wanted position at its movement speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }

    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        this.wanted = true;
    }

    public void m_8126_() {
        if (!wanted) {
            f_24974_.m_7910_(0.0F);
            return;
        }
        double dx = f_24975_ - f_24974_.m_20185_();
        double dz = f_24977_ - f_24974_.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 0.25D) {
            wanted = false;
            f_24974_.m_7910_(0.0F);
            return;
        }
        float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
        // Turns the body at once and sets the velocity itself; the game turns at most 90 degrees a
        // tick and leaves the moving to the mob's travel.
        f_24974_.m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        f_24974_.m_7910_(speed);
        double step = Math.min(speed, distance);
        f_24974_.m_20334_(dx / distance * step, f_24974_.m_20184_().f_82480_, dz / distance * step);
        if (f_24976_ > f_24974_.m_20186_() + 0.5D && f_24974_.f_19862_) f_24974_.m_21569_().m_24901_();
    }
}
