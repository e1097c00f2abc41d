// Stand-in for the host mod's KiLaserEntity: a ki beam that has a length while it fires
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class KiLaserEntity extends AbstractKiProjectile {
    private double beamLength;

    public KiLaserEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level, KiType.BEAM);
    }

    public double getBeamLength() {
        return this.beamLength;
    }
}
