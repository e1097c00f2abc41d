// Stand-in for the host mod's rideable vehicle base: a mob that carries a rider
package com.dragonminez.common.init.entities.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class VehicleEntity extends Mob {
    public VehicleEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
