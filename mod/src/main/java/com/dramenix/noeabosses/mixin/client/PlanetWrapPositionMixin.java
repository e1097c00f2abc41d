/*
 * Runs PlanetWrapClient.finish() every time the client handles a server position packet, so the
 * planet wrap ends only after the server has placed the player.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.PlanetWrapClient;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** When the server sets the client's position, finishes any pending planet wrap. */
@Mixin(net.minecraft.client.multiplayer.ClientPacketListener.class)
public abstract class PlanetWrapPositionMixin {
    /**
     * TAIL placement means finish() runs after the stock handler has applied the packet's
     * position, and it runs for every such packet.
     */
    @Inject(method = "handleMovePlayer", at = @At("TAIL"))
    private void noea$finishWrap(net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket packet,
            CallbackInfo ci) {
        PlanetWrapClient.finish();
    }
}
