// Stand-in for Minecraft's zombie: an undead monster that burns in the sun and turns on whoever hurts it, with its spawn group data.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /** A zombie in the sun catches fire. */
    @Override
    public void m_8107_() {
        if (m_6084_() && m_21527_()) m_20254_(8);
        super.m_8107_();
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }

    public static class ZombieGroupData implements SpawnGroupData {
        public final boolean f_34354_;
        public final boolean f_34355_;

        public ZombieGroupData(boolean isBaby, boolean canSpawnJockey) {
            this.f_34354_ = isBaby;
            this.f_34355_ = canSpawnJockey;
        }
    }
}
