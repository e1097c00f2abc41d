// Stand-in for the host mod's masters model: locations named after the master
package com.dragonminez.client.init.entities.model;

import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class MasterGlobalModel<T extends MastersEntity> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T master) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/masters/" + master.getMasterName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T master) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/masters/" + master.getMasterName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T master) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/masters/master.animation.json");
    }
}
