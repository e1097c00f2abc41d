/*
 * Puts a cooldown on dragon wishes per dragon type. The check runs before the wish handler body,
 * and the cooldown starts only after the wish has been marked granted.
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
    @Shadow @Final private String dragonType;

    @Inject(method = "lambda$handle$1", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$rejectEarlyWish(Supplier<NetworkEvent.Context> context, CallbackInfo callback) {
        ServerPlayer player = context.get().getSender();
        // A false result from enforce cancels the whole handler, so no wish is granted; without a
        // sender nothing is checked.
        if (player != null && !WishCooldowns.enforce(player, WishCooldowns.fromDmzId(dragonType))) callback.cancel();
    }

    /**
     * Injecting after setGrantedWish starts the cooldown only on paths where the wish was actually
     * granted.
     */
    @Inject(method = "lambda$handle$1", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/common/init/entities/dragon/DragonWishEntity;setGrantedWish(Z)V",
            shift = At.Shift.AFTER, remap = false), remap = false)
    private void noeabosses$startWishCooldown(Supplier<NetworkEvent.Context> context, CallbackInfo callback) {
        ServerPlayer player = context.get().getSender();
        if (player != null) WishCooldowns.begin(player, WishCooldowns.fromDmzId(dragonType));
    }
}
