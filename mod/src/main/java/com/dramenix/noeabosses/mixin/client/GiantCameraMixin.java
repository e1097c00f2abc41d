/*
 * Adjusts the client camera for scaled players. At the start of each setup it copies the player's
 * current eye height into both the current and the previous eye-height fields. It also rescales
 * the distance passed to the zoom collision test by the player's render scale.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.EvilEyeClientRender;
import com.dramenix.noeabosses.client.GiantCameraPolicy;

import net.minecraft.client.Camera;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class GiantCameraMixin {
    @Shadow private Entity f_90551_;

    @Inject(method = "setup", at = @At("HEAD"))
    private void noeabosses$synchronizeScaledEyeHeight(BlockGetter level, Entity entity,
        boolean detached, boolean reverse, float partialTick, CallbackInfo callback) {
        if (!(entity instanceof AbstractClientPlayer player)) return;
        float eyeHeight = player.m_20192_();
        CameraAccessor accessor = (CameraAccessor) this;
        // Writing both fields leaves nothing to interpolate between old and new height, so a size
        // change takes effect at once instead of easing in.
        accessor.noeabosses$setEyeHeight(eyeHeight);
        accessor.noeabosses$setEyeHeightOld(eyeHeight);
    }

    @ModifyArg(method = "setup", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/Camera;getMaxZoom(D)D"), index = 0)
    private double noeabosses$scaleCollisionTestedBoom(double requested) {
        // Reads the shadowed camera entity, which setup has assigned by the time getMaxZoom is
        // called; for a non-player the requested distance passes through unchanged.
        if (!(f_90551_ instanceof net.minecraft.client.player.AbstractClientPlayer player)) return requested;
        float scale = EvilEyeClientRender.scale(player);
        return GiantCameraPolicy.requestedDistance(requested, scale);
    }
}
