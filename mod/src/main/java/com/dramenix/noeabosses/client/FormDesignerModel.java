/*
 * Supplies a GeckoLib model for FormDesignerEntity with fixed geometry, texture and animation
 * locations, taking the animation file from the dragonminez namespace. After the inherited
 * animation pass, it turns the head bone to follow the entity's look pitch and yaw.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.FormDesignerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

final class FormDesignerModel extends GeoModel<FormDesignerEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "geo/entity/form_designer.geo.json");

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/form_designer.png");

    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/master/masters.animation.json");

    @Override
    public ResourceLocation getModelResource(FormDesignerEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FormDesignerEntity entity) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(FormDesignerEntity entity) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(FormDesignerEntity animatable,
                                    long instanceId,
                                    AnimationState<FormDesignerEntity> state) {
        // The inherited animation runs first, so the look rotation set below overrides whatever
        // the animation put on the head.
        super.setCustomAnimations(animatable, instanceId, state);
        EntityModelData model = state.getData(DataTickets.ENTITY_MODEL_DATA);
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        // Skipped when the geometry has no bone named head. Example: a headPitch of 30 gives a
        // rotation of about 0.524.
        if (head != null) {
            // degrees to radians
            head.setRotX(model.headPitch() * 0.017453292F);
            head.setRotY(model.netHeadYaw() * 0.017453292F);
        }
    }
}
