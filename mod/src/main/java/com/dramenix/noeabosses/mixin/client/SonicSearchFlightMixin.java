/*
 * Decides at the start of each native flight movement step whether native flight, a lunge or sonic
 * flight moves the player.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CombatLungeClient;
import com.dramenix.noeabosses.client.SonicFlightClient;
import com.dragonminez.client.events.FlySkillEvent;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces native flight movement with the lunge or sonic movement while either is active. */
@Mixin(value = FlySkillEvent.class, remap = false)
public abstract class SonicSearchFlightMixin {
    @Shadow private static Vec3 flightVector;
    @Shadow private static boolean pendingFlightDisable;

    @Inject(method = "handleFlightMovement", at = @At("HEAD"), cancellable = true, remap = false)
    private static void noea$sonic(LocalPlayer player, int flySkillLevel, int maxFlySpeed, boolean movementRestricted, CallbackInfo ci) {
        // A pending disable stops both client movers, then returns without cancelling, so the
        // native method still runs and handles the disable.
        if (pendingFlightDisable) { SonicFlightClient.stop(); CombatLungeClient.stop(); return; }
        // A lunge takes priority over sonic flight. flightVector is zeroed before the native step
        // is cancelled, so it holds no stale value meanwhile.
        if (CombatLungeClient.active()) { flightVector = net.minecraft.world.phys.Vec3.f_82478_; ci.cancel(); return; }
        // apply runs only when no lunge is active; a true result zeroes the vector and skips
        // native movement the same way.
        if (SonicFlightClient.apply(player)) { flightVector = net.minecraft.world.phys.Vec3.f_82478_; ci.cancel(); }
    }
}
