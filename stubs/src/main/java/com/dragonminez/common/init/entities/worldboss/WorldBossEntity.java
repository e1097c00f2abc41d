// Stand-in for the host mod's world boss: a saga fighter bound to a world boss key, which it keeps in its save data and passes to its next form
package com.dragonminez.common.init.entities.worldboss;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WorldBossEntity extends DBSagasEntity {
    private String bossKey = "";

    public WorldBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public String getBossKey() {
        return this.bossKey;
    }

    public void setBossKey(String bossKey) {
        this.bossKey = bossKey == null ? "" : bossKey;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("BossKey", this.bossKey);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.bossKey = tag.m_128461_("BossKey");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    @Override
    public void finishTransformationSpawn(DBSagasEntity newEntity, boolean fullHealth) {
        if (newEntity instanceof WorldBossEntity next) next.setBossKey(this.bossKey);
        super.finishTransformationSpawn(newEntity, fullHealth);
    }
}
