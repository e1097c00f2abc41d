/*
 * Skips saving all chunks, reporting false, for a blocked server whose m_129783_ value is still
 * null.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SpaceUpgrade;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class SpaceUpgradeUnopenedSaveMixin {
    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true)
    private void noea$skipUnopenedSave(boolean silent, boolean flush, boolean forced, CallbackInfoReturnable<Boolean> ci) {
        // The mixin instance is the server itself, and the cast through Object gives typed access
        // to it.
        MinecraftServer server = (MinecraftServer) (Object) this;
        // Both conditions are required: a blocked server whose m_129783_ is already set still
        // saves normally.
        if (SpaceUpgrade.blocked(server) && server.m_129783_() == null) ci.setReturnValue(false);
    }
}
