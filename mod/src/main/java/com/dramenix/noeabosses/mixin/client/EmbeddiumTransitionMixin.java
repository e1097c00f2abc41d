/*
 * Passes the Sodium-family world renderer to TransitionTerrain after setupTerrain finishes,
 * together with the camera, viewport, frame number and spectator flag.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.TransitionTerrain;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class EmbeddiumTransitionMixin {
    @Inject(method = "setupTerrain", at = @At("TAIL"), remap = false, require = 0)
    private void noea$ready(Camera camera, @Coerce Object viewport, int frame,
                            boolean spectator, boolean immediate, CallbackInfo callback) {
        TransitionTerrain.finishTerrain(this, camera, viewport, frame, spectator);
    }
}
