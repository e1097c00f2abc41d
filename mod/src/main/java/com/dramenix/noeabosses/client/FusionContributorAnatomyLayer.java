/*
 * Adds contributor anatomy to a fused player, one bone at a time. Only bones named "head" and
 * "body" are handled, and nothing is drawn while m_20145_ is true. For each race key,
 * UltraContributorAnatomyPolicy decides from the player's render view whether that bone needs the
 * race's overlay. Each overlay loads its own baked model and texture and is drawn at the player
 * bone's pivot, so several races can stack on one bone.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.V090Data;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Draws the exact anatomy of a Fusion's Cell, Cooler or Buu contributor over the fused body:
 * the contributor's head on the head bone and, for Cell, the body on the body bone, wherever
 * {@link UltraContributorAnatomyPolicy} says the fused body does not already show it.
 */
public final class FusionContributorAnatomyLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Each key is used both for the policy query and for building asset paths; "majin" gives
     * geo/contributor_anatomy/majin.geo.json and textures/contributor_anatomy/majin.png.
     */
    private static final List<String> RACES = List.of("bioandroid", "frostdemon", "majin");

    public FusionContributorAnatomyLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void renderForBone(PoseStack poseStack, T player, GeoBone playerBone, RenderType renderType,
            MultiBufferSource buffers, VertexConsumer ignored, float partialTick, int packedLight, int packedOverlay) {
        boolean head = "head".equals(playerBone.getName());
        // The || binds last: a bone that is neither head nor body is skipped, and every bone is
        // skipped when m_20145_ is true.
        if (!head && !"body".equals(playerBone.getName()) || player.m_20145_()) return;
        V090Data data = V090ClientState.renderView(player.m_20148_());
        for (String race : RACES) {
            // Only head and body bones reach this point, so any bone that is not the head uses the
            // body rule.
            boolean overlay = head ? UltraContributorAnatomyPolicy.renderExactHeadOverlay(data, race)
                    : UltraContributorAnatomyPolicy.renderExactBodyOverlay(data, race);
            if (overlay) renderOverlay(poseStack, player, playerBone, race, buffers, partialTick, packedLight);
        }
    }

    private void renderOverlay(PoseStack poseStack, T player, GeoBone playerBone, String race,
            MultiBufferSource buffers, float partialTick, int packedLight) {
        BakedGeoModel model = getGeoModel().getBakedModel(
                ResourceLocation.fromNamespaceAndPath("noeabosses", "geo/contributor_anatomy/" + race + ".geo.json"));
        // If a race's model is not baked, nothing is drawn for that race.
        if (model == null) return;
        RenderType type = RenderType.m_110458_(
                ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/contributor_anatomy/" + race + ".png"));
        VertexConsumer buffer = buffers.m_6299_(type);
        poseStack.m_85836_();
        try {
            RenderUtils.translateToPivotPoint(poseStack, playerBone);
            // Only the overlay bone with the same name as the player bone is drawn, with its
            // children, untinted at full alpha; if the overlay model has no such bone, nothing
            // appears.
            model.getBone(playerBone.getName()).ifPresent(bone -> getRenderer().renderRecursively(poseStack, player, bone,
                    type, buffers, buffer, true, partialTick, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F));
        } finally {
            // Kept in finally so the pose stack call before try is matched even when rendering
            // throws.
            poseStack.m_85849_();
        }
    }
}
