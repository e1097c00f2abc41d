/*
 * Drops a player's vehicle-move packets while galaxy navigation or atmosphere travel is active for
 * that player, so the client cannot steer the pod during those services.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AtmosphereTravelService;
import com.dramenix.noeabosses.GalaxyNavigationService;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class GalaxyVehiclePacketMixin {
    @Shadow public ServerPlayer f_9743_;
    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void noea$serverPilotsPod(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        // The check acts only when running on the server's own thread, so the two services are
        // queried there and not on the network thread.
        if (f_9743_.f_8924_.m_18695_()
                && (GalaxyNavigationService.active(f_9743_)
                || AtmosphereTravelService.active(f_9743_))) ci.cancel();
    }
}
