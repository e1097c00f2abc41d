/*
 * Client mixin on the packet listener that intercepts vehicle-move packets before the stock
 * handler runs, and discards them when the ridden entity's id is one that
 * PodMotionClient.controlled accepts.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.PodMotionClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops the vanilla vehicle correction while the player rides a pod whose
 * motion is controlled by {@link PodMotionClient}.
 */
@Mixin(ClientPacketListener.class)
public abstract class GalaxyPodCorrectionMixin {
    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void noea$bufferVehicle(ClientboundMoveVehiclePacket packet,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // Each link in the chain is null-checked before it is dereferenced, and m_18695_ must hold
        // first; if any check fails the packet goes to the stock handler unchanged.
        if (mc.m_18695_() && mc.f_91074_ != null
                && mc.f_91074_.m_20202_() != null
                && PodMotionClient.controlled(
                mc.f_91074_.m_20202_().m_19879_())) {
            // Cancelling at HEAD skips the whole stock handler, so this packet's vehicle position
            // is never applied.
            ci.cancel();
        }
    }
}
