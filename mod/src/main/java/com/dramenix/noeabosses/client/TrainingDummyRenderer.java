/*
 * Renders the training dummy as a humanoid model with a 0.4 shadow radius and the same texture for
 * every instance.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.TrainingDummyEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class TrainingDummyRenderer extends MobRenderer<TrainingDummyEntity, HumanoidModel<TrainingDummyEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/training_dummy.png");

    public TrainingDummyRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171164_)), 0.4F);
        // Turns off one model part once, in the constructor. The model is shared, so that part
        // stays hidden on every dummy this renderer draws.
        this.f_115290_.f_102809_.f_104207_ = false;
    }

    @Override public ResourceLocation m_5478_(TrainingDummyEntity e) { return TEXTURE; }
}
