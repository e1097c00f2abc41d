package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.SaiyanTailColorResolver;
import com.dramenix.noeabosses.client.UltraFusionVisuals;
import com.dragonminez.client.render.layer.DMZRacePartsLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * Recolours the "tailenrolled" bone of DMZ's race-part pass with the shared
 * Saiyan tail colour, and hides it when an ultra fusion supplies its own tail.
 * Every other bone is rendered as DMZ would.
 */
@Mixin(value = DMZRacePartsLayer.class, remap = false)
public abstract class LimitBreakerEnrolledTailMixin {
    @Redirect(
            method = "lambda$renderRacePartsForAnchor$0",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/render/layer/DMZRacePartsLayer;renderTargetedBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/RenderType;FFFFFI)V"
            ),
            remap = false
    )
    private void noeabosses$recolourEnrolledTail(
            DMZRacePartsLayer<?> layer, GeoBone bone, PoseStack poseStack,
            MultiBufferSource buffers, AbstractClientPlayer player,
            RenderType renderType, float red, float green, float blue,
            float alpha, float partialTick, int packedLight
    ) {
        if (bone != null && "tailenrolled".equals(bone.getName()) && UltraFusionVisuals.ownsAuthoredTail(player)) return;
        if (bone != null && "tailenrolled".equals(bone.getName())) {
            // Only the enrolled tail bone takes the resolved tail colour; the
            // original tint is kept when the resolver gives nothing usable.
            float[] tail = SaiyanTailColorResolver.resolve(player, new float[] { red, green, blue });
            if (tail != null && tail.length >= 3) { red = tail[0]; green = tail[1]; blue = tail[2]; }
        }
        VertexConsumer buffer = buffers.m_6299_(renderType);
        layer.getRenderer().renderRecursively(
                poseStack, (GeoAnimatable) player, bone, renderType, buffers, buffer,
                true, partialTick, packedLight, OverlayTexture.f_118083_,
                red, green, blue, alpha);
    }
}
