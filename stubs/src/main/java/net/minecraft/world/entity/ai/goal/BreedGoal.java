// Stand-in for Minecraft's BreedGoal: an animal in love goes to the nearest mate of its kind in love within 8 blocks and, after 60 ticks close by, breeds with it.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;

public class BreedGoal extends Goal {
    protected final Animal f_25113_;
    private final double speedModifier;
    protected Animal f_25115_;
    private int loveTime;

    public BreedGoal(Animal animal, double speedModifier) {
        this.f_25113_ = animal;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!f_25113_.m_27593_()) return false;
        f_25115_ = freePartner();
        return f_25115_ != null;
    }

    @Override
    public boolean m_8045_() {
        return f_25115_.m_6084_() && f_25115_.m_27593_() && loveTime < 60;
    }

    @Override
    public void m_8041_() {
        f_25115_ = null;
        loveTime = 0;
    }

    @Override
    public void m_8037_() {
        // Only walks toward the partner; the game also turns the mob's look toward it each tick.
        f_25113_.m_21573_().m_5624_(f_25115_, speedModifier);
        loveTime++;
        if (loveTime >= 60 && f_25113_.m_20280_(f_25115_) < 9.0D) f_25113_.m_27563_((ServerLevel) f_25113_.m_9236_(), f_25115_);
    }

    private Animal freePartner() {
        Animal nearest = null;
        for (Animal other : f_25113_.m_9236_().m_6443_(f_25113_.getClass(), f_25113_.m_20191_().m_82400_(8.0D), f_25113_::m_7848_)) {
            if (nearest == null || f_25113_.m_20280_(other) < f_25113_.m_20280_(nearest)) nearest = other;
        }
        return nearest;
    }
}
