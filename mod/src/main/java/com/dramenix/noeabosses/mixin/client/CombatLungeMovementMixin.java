/*
 * Gives CombatLungeClient the first say over player movement. At the head of Player.travel it is
 * called with the player, and a true result cancels travel, so the normal movement code does not
 * run for that call.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.CombatLungeClient;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class CombatLungeMovementMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void noea$approach(Vec3 input, CallbackInfo callback) {
        // The cast goes through Object because the mixin class does not itself extend Player.
        if (CombatLungeClient.travel((Player) (Object) this)) {
            callback.cancel();
        }
    }
}
