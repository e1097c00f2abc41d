/*
 * GeckoLib renderer for the sparring master whose look depends on the entity's style string.
 * getRenderType swaps in a texture-based render type for the two custom boss styles. preRender
 * toggles bones by style before the parent draws. getTextureLocation prefers a catalog style's
 * texture and otherwise maps known built-in style names to fixed textures.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.SparringStyleCatalog;
import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

public final class SparringMasterRenderer extends NoCullSagaRenderer<SparringMasterEntity> {
    public SparringMasterRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public RenderType getRenderType(SparringMasterEntity entity, ResourceLocation texture,
                                    MultiBufferSource buffers, float partialTick) {
        return switch (entity.getStyle()) {
            // Only these two styles leave the parent's render type; every other style, including
            // catalog styles, keeps it.
            case "beerus_custom", "whis_custom" -> RenderType.m_110458_(texture);
            default -> super.getRenderType(entity, texture, buffers, partialTick);
        };
    }

    @Override
    public void preRender(PoseStack poseStack, SparringMasterEntity entity, BakedGeoModel model,
                          MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Only these three styles show the extra bone below.
        boolean female = switch (entity.getStyle()) {
            case "caulifla_base", "kale_base", "kefla" -> true;
            default -> false;
        };
        // The hidden flag is set in both directions on every call, so the boobas bone always
        // matches the current entity's style rather than the last one drawn.
        model.getBone("boobas").ifPresent(bone -> bone.setHidden(!female));
        if ("kefla".equals(entity.getStyle())) {
            // For kefla the left_forearm bone's pivot Y is set to 19 before drawing.
            model.getBone("left_forearm").ifPresent(bone -> bone.setPivotY(19.0F));
        }
        super.preRender(poseStack, entity, model, buffers, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public ResourceLocation getTextureLocation(SparringMasterEntity entity) {
        // Catalog entries are checked before the built-in names below, so a catalog style that
        // reuses one of those names gets the catalog texture.
        SparringStyleCatalog.Style custom = SparringStyleCatalog.get(entity.getStyle());
        if (custom != null) return custom.texture();
        return switch (entity.getStyle()) {
            case "karin" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/sparring_master_karin.png");
            case "oldkai" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/sparring_master_oldkai.png");
            case "beerus_custom" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/beerus_boss.png");
            case "whis_custom" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/whis_boss.png");
            case "goku_black" -> ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/sagas/goku_black.png");
            case "goku_black_rose" -> ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/entity/sagas/goku_black_rose.png");
            // Any unrecognised style falls back to the roshi sparring texture.
            default -> ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/sparring_master_roshi.png");
        };
    }
}
