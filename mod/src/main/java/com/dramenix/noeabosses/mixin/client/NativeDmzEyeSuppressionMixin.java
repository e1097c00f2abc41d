/*
 * Lets EyeOverlayRenderPolicy veto a colored skin layer draw. At the start of
 * DMZSkinLayer.renderColoredLayer the policy gets the player and the layer's texture path. When it
 * returns true the call is cancelled and nothing from that layer is drawn for that call. Other
 * arguments are ignored, and a false result leaves the native draw unchanged.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.EyeOverlayRenderPolicy;
import com.dragonminez.client.render.layer.DMZSkinLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;

@Mixin(value = DMZSkinLayer.class, remap = false)
public abstract class NativeDmzEyeSuppressionMixin {

    @Inject(
            method = "renderColoredLayer(Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/renderer/MultiBufferSource;Ljava/lang/String;[FFIIFZ)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void noeabosses$suppressNativeEye(
            final BakedGeoModel model, final @NotNull PoseStack poseStack, final @NotNull AbstractClientPlayer player,
            final @NotNull MultiBufferSource buffer, final String texturePath, final @NotNull float[] colors,
            final float partialTick, final int packedLight, final int packedOverlay, final float globalAlpha,
            final boolean skipEyeBones, final @NotNull CallbackInfo callback
    ) {
        // Cancelling at HEAD skips the whole method body; the policy decides per texture path, so
        // other layers of the same player still draw.
        if (EyeOverlayRenderPolicy.suppressNativeEye(player, texturePath)) {
            callback.cancel();
        }
    }
}
