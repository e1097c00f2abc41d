// Stand-in for the host mod's shadow training dummy: battle power and ki blast damage copied from its summoner
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class ShadowDummyEntity extends PathfinderMob implements IBattlePower {
    private int battlePower;
    private float kiBlastDamage;

    public ShadowDummyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    public int getBattlePower() {
        return this.battlePower;
    }

    @Override
    public void setBattlePower(int battlePower) {
        this.battlePower = battlePower;
    }

    public float getKiBlastDamage() {
        return this.kiBlastDamage;
    }

    public void setKiBlastDamage(float kiBlastDamage) {
        this.kiBlastDamage = kiBlastDamage;
    }
}
