/*
 * Intercepts the space-pod travel request handler just before it looks up the server destination.
 * When destinationId is exactly beerus (a case-sensitive match), the request goes to
 * BeerusPlanetTravelService with the sending player and the handler is cancelled. The registry
 * lookup and the normal travel then never run, while other destinations continue unchanged.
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
    @Shadow
    @Final
    private String destinationId;

    /**
     * require = 1 makes mixin application fail if the invoke target cannot be found, instead of
     * silently dropping the hook.
     */
    @Inject(
            method = "lambda$handle$0",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/common/spacepod/SpacePodDestinationRegistry;"
                            + "getServerDestination(Ljava/lang/String;)"
                            + "Lcom/dragonminez/common/spacepod/SpacePodDestinationDefinition;"
            ),
            cancellable = true,
            remap = false,
            require = 1)
    private void noeabosses$prepareBeerusDestination(
            Supplier<NetworkEvent.Context> contextSupplier, CallbackInfo callback) {
        if (!"beerus".equals(this.destinationId)) {
            return;
        }
        NetworkEvent.Context context = contextSupplier.get();
        BeerusPlanetTravelService.request(context.getSender(), this.destinationId);
        callback.cancel();
    }
}
