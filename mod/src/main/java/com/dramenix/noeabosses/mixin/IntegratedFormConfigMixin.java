/*
 * Combines useServerSync's result with the logical side, so that on any logical server, including
 * an integrated one, it returns false.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.config.ConfigManager;

import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Limits server-synced config use to the logical client. */
@Mixin(value = ConfigManager.class, remap = false)
public abstract class IntegratedFormConfigMixin {
    @Inject(method = "useServerSync", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void noea$logicalClientConfigOnly(CallbackInfoReturnable<Boolean> callback) {
        // getReturnValueZ reads the primitive result. For example, true on the server becomes
        // false, true on the client stays true, and false always stays false.
        callback.setReturnValue(callback.getReturnValueZ() && EffectiveSide.get().isClient());
    }
}
