/*
 * Overrides the result of handleServerAboutToStart with false when SpaceUpgrade reports the server
 * as blocked.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SpaceUpgrade;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Fails server startup while the space upgrade blocks this server. */
@Mixin(value = ServerLifecycleHooks.class, remap = false)
public abstract class SpaceUpgradeServerGateMixin {
    /**
     * Injecting at RETURN lets the about-to-start handling finish first; only the returned value
     * is replaced, and an unblocked server keeps whatever the hook returned.
     */
    @Inject(method = "handleServerAboutToStart", at = @At("RETURN"), cancellable = true, remap = false)
    private static void noea$stopBeforeDimensions(MinecraftServer server, CallbackInfoReturnable<Boolean> ci) {
        if (SpaceUpgrade.blocked(server)) ci.setReturnValue(false);
    }
}
