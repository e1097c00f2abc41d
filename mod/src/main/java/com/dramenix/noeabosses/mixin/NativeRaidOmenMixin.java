/*
 * Changes native raid-omen handling so NativeRaidOmenReservation can hold an omen back from
 * expiring. While a reservation is pending, the redirected effect check in onMarkedMobKilled
 * reports raid wrath as present. The expiry handler is skipped whenever defer accepts the event.
 * Every removal event is reported to the reservation before native removal handling runs. The
 * three hooks share state only through NativeRaidOmenReservation.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeRaidOmenReservation;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.server.world.raid.RaidTriggerEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.event.entity.living.MobEffectEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RaidTriggerEvents.class, remap = false)
public abstract class NativeRaidOmenMixin {
    // =========================================================================
    //  A pending reserved omen counts as an active raid wrath, so the native
    //  no-stack rule still applies while the expiry is deferred.
    // =========================================================================
    @Redirect(method = "onMarkedMobKilled",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerPlayer;hasEffect(Lnet/minecraft/world/effect/MobEffect;)Z", remap = true),
            require = 1)
    private static boolean noea$retainNativeNoStackRule(ServerPlayer player, MobEffect effect) {
        // The real effect check stays first. The pending reservation is consulted only when the
        // requested effect is RAID_WRATH, so any other effect check in the method gives the same
        // answer as before.
        return player.m_21023_(effect)
                || effect == MainEffects.RAID_WRATH.get() && NativeRaidOmenReservation.pending(player);
    }

    // =========================================================================
    //  Skip the native expiry handler while Noea defers the omen.
    // =========================================================================
    @Inject(method = "onOmenExpired", at = @At("HEAD"), cancellable = true,
            require = 1)
    private static void noea$reserve(MobEffectEvent.Expired event, CallbackInfo ci) {
        // defer decides for each event; returning false lets native expiry run as usual.
        if (NativeRaidOmenReservation.defer(event)) {
            ci.cancel();
        }
    }

    @Inject(method = "onOmenRemoved", at = @At("HEAD"), require = 1)
    private static void noea$cancelReservation(MobEffectEvent.Remove event, CallbackInfo ci) {
        // This hook is not cancellable, so native removal handling always runs after the
        // reservation has been told.
        NativeRaidOmenReservation.removed(event);
    }
}
