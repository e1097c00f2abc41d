// Stand-in for the host mod's KiLaserEntity: a ki beam, firing from the moment it is shot, that has a length while it fires
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class KiLaserEntity extends AbstractKiProjectile {
    private double beamLength;

    public KiLaserEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level, KiType.BEAM);
        setFiring(true);
    }

    public double getBeamLength() {
        return this.beamLength;
    }
}
