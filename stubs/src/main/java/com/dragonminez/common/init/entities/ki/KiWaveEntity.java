// Stand-in for the host mod's KiWaveEntity: a ki beam, firing from the moment it is shot, that has a length while it fires
package com.dragonminez.common.init.entities.ki;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class KiWaveEntity extends AbstractKiProjectile {
    private double beamLength;

    public KiWaveEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level, KiType.WAVE);
        setFiring(true);
    }

    public double getBeamLength() {
        return this.beamLength;
    }
}
