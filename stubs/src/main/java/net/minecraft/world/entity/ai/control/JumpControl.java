// Stand-in for Minecraft's jump control: makes the mob jump on its next tick.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    private final Mob mob;
    protected boolean f_24897_;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void m_24901_() {
        this.f_24897_ = true;
    }

    public void m_8124_() {
        if (f_24897_ && mob.m_20096_()) mob.m_20334_(mob.m_20184_().f_82479_, 0.42D, mob.m_20184_().f_82481_);
        f_24897_ = false;
    }
}
