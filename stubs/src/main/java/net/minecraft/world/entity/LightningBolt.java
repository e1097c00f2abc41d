// Stand-in for Minecraft's lightning bolt: lives a few ticks and, unless only visual, burns and hurts the entities it strikes.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() == null || m_9236_().f_46443_) return;
        if (life == 2 && !visualOnly) {
            for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82377_(3.0D, 6.0D, 3.0D), Entity::m_6084_)) {
                // The game calls the struck entity's own lightning reaction instead, so its
                // overrides never run here.
                entity.m_20254_(8);
                entity.m_6469_(m_269291_().m_269549_(), 5.0F);
            }
        }
        if (--life < 0) m_146870_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
