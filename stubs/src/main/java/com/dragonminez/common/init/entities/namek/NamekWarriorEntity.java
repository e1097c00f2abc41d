// Stand-in for the host mod's Namekian warrior: a battle power and an appearance variant
package com.dragonminez.common.init.entities.namek;

import com.dragonminez.common.init.entities.IBattlePower;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class NamekWarriorEntity extends PathfinderMob implements IBattlePower {
    private int battlePower;
    private int variantNamek;

    public NamekWarriorEntity(EntityType<? extends PathfinderMob> type, Level level) {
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

    public void setVariantNamek(int variant) {
        this.variantNamek = variant;
    }
}
