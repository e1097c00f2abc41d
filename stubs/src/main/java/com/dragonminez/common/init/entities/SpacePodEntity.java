// Stand-in for the host mod's space pod: a rideable, animated vehicle with an open or closed hatch
package com.dragonminez.common.init.entities;

import com.dragonminez.common.init.entities.vehicle.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class SpacePodEntity extends VehicleEntity implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private boolean openNave;

    public SpacePodEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setOpenNave(boolean openNave) {
        this.openNave = openNave;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
