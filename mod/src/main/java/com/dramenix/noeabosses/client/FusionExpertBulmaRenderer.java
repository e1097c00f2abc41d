/*
 * Draws FusionExpertBulmaEntity with the vanilla PlayerModel baked from ModelLayers.f_171162_ and
 * a 0.5 shadow radius. Every instance uses the same fixed texture.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Draws Fusion Expert Bulma as a player model with her own skin. */
public final class FusionExpertBulmaRenderer extends MobRenderer<FusionExpertBulmaEntity, PlayerModel<FusionExpertBulmaEntity>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "noeabosses", "textures/entity/fusion_expert_bulma.png");

    public FusionExpertBulmaRenderer(EntityRendererProvider.Context context) {
        // The false argument is PlayerModel's slim flag, so the wide-arm variant is used.
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
    }

    @Override
    public ResourceLocation m_5478_(FusionExpertBulmaEntity entity) {
        return TEXTURE;
    }

    @Override
    protected boolean m_6512_(FusionExpertBulmaEntity entity) {
        // Returns true for every entity, whatever its state.
        return true;
    }
}
