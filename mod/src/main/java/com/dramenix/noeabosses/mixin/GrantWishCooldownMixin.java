/*
 * Puts a per-player cooldown on dragon wishes by hooking GrantWishC2S's server handler lambda
 * twice. One hook refuses the request while a cooldown is active, and the other starts the
 * cooldown right after the wish is marked granted. Both hooks map the packet's dragonType through
 * fromDmzId.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.WishCooldowns;
import com.dragonminez.common.network.C2S.GrantWishC2S;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GrantWishC2S.class, remap = false)
public abstract class GrantWishCooldownMixin {

    /**
     * Shadowed from the packet so that each hook knows which dragon the wish was made to.
     */
    @Shadow @Final private String dragonType;

    // Drops the wish request when the cooldown check rejects it.
    @Inject(method = {"lambda$handle$0"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1)
    private void noeabosses$rejectEarlyWish(Supplier<NetworkEvent.Context> contextSupplier,
            CallbackInfo callback) {
        // A null sender skips the check, so such a request runs uncancelled. Otherwise, cancelling
        // at the head drops the whole handler.
        ServerPlayer player = contextSupplier.get().getSender();
        if (player != null && !WishCooldowns.enforce(player, WishCooldowns.fromDmzId(dragonType)))
            callback.cancel();
    }

    // Starts the cooldown once the wish has been granted.
    @Inject(method = {"lambda$handle$0"},
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V",
                    shift = At.Shift.AFTER,
                    remap = false),
            remap = false,
            require = 1)
    private void noeabosses$startWishCooldown(Supplier<NetworkEvent.Context> contextSupplier,
            CallbackInfo callback) {
        // Because this runs only after setGrantedWish, a handler run that returns before that call
        // never starts a cooldown.
        ServerPlayer player = contextSupplier.get().getSender();
        if (player != null) WishCooldowns.begin(player, WishCooldowns.fromDmzId(dragonType));
    }
}
