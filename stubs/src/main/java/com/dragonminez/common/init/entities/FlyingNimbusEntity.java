// Stand-in for the host mod's flying nimbus: a vehicle
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingNimbusEntity extends VehicleEntity {
    public FlyingNimbusEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
