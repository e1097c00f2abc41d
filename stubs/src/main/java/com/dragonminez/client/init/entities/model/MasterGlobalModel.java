// Stand-in for the host mod's masters model: locations named after the master; the head turned to the look
package com.dragonminez.client.init.entities.model;

import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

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

    @Override
    public void setCustomAnimations(T master, long instanceId, AnimationState<T> state) {
        EntityModelData look = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (look != null) getBone("head").ifPresent(head -> head.setRotX(-look.headPitch() * (float) Math.PI / 180.0F));
    }
}
