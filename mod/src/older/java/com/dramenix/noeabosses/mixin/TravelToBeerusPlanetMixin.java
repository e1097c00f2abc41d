/*
 * Intercepts the travel packet's handler lambda for the beerus destination, hands the sender to
 * BeerusPlanetTravelService and cancels the original travel handling; any other destination runs
 * unchanged.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BeerusPlanetTravelService;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;

import java.util.function.Supplier;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TravelToPlanetC2S.class, remap = false)
public abstract class TravelToBeerusPlanetMixin {
    @Shadow @Final private String destinationId;

    @Inject(method = "lambda$handle$1", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$prepareBeerusDestination(Supplier<NetworkEvent.Context> contextSupplier,
                                                     CallbackInfo callback) {
        // Exact, case-sensitive match; a null destinationId does not equal beerus and falls
        // through to the normal handler.
        if (!"beerus".equals(destinationId)) return;
        NetworkEvent.Context context = contextSupplier.get();
        BeerusPlanetTravelService.request(context.getSender(), destinationId);
        // Cancelling after the request means the generic planet travel code never runs for this
        // destination.
        callback.cancel();
    }
}
