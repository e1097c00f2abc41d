/*
 * Checks every Mob melee hit before it happens. When NpcMeleeAnticipation.defer claims the hit,
 * doHurtTarget reports false and the upstream damage code is skipped. Otherwise the hit runs as
 * usual.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NpcMeleeAnticipation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class NpcMeleeAnticipationMixin {
    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void noea$windup(final Entity victim, final CallbackInfoReturnable<Boolean> callback) {
        // A deferred hit does not land now.
        if (NpcMeleeAnticipation.defer((Mob) (Object) this, victim))
            callback.setReturnValue(false);
    }
}
