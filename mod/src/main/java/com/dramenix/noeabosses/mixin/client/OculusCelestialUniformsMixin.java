package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CelestialShaderUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors the celestial direction into Oculus's shader uniform set. Every target is loose so the
 * optional Iris/Oculus integration cannot affect installations without it.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class OculusCelestialUniformsMixin {

    /**
     * Adds NOEA's celestial uniforms immediately after the standard non-dynamic set has been
     * assembled.
     */
    @Inject(method = "addNonDynamicUniforms", at = @At("TAIL"), remap = false, require = 0)
    private static void noea$uniforms(@Coerce Object uniforms, @Coerce Object ids,
            @Coerce Object directives, @Coerce Object notifier, CallbackInfo ci) {
        com.dramenix.noeabosses.client.CelestialShaderUniforms.register(uniforms, directives);
    }
}
