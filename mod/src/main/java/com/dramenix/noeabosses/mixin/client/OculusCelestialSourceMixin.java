/*
 * Passes every shader source that the Iris preprocessor returns through
 * ComplementaryLightingPatch.patch and returns its output instead.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.ComplementaryLightingPatch;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.preprocessor.JcppProcessor", remap = false)
public abstract class OculusCelestialSourceMixin {
@Inject(method = "glslPreprocessSource", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
private static void noea$source(CallbackInfoReturnable<String> ci){ci.setReturnValue(ComplementaryLightingPatch.patch(ci.getReturnValue()));}}
