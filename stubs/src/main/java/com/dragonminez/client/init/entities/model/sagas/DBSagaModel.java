// Stand-in for the host mod's saga fighter model: locations named after the fighter's model name; the head turned to the look
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DBSagaModel<T extends DBSagasEntity> extends GeoModel<T> {
    @Override
    public ResourceLocation getModelResource(T saga) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/sagas/" + saga.getGeckolibModelName() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T saga) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/" + saga.getGeckolibModelName() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T saga) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/sagas/saga.animation.json");
    }

    @Override
    public void setCustomAnimations(T saga, long instanceId, AnimationState<T> state) {
        EntityModelData look = state.getData(DataTickets.ENTITY_MODEL_DATA);
        if (look != null) getBone("head").ifPresent(head -> head.setRotX(-look.headPitch() * (float) Math.PI / 180.0F));
    }
}
