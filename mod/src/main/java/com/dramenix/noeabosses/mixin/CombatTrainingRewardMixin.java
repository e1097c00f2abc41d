/*
 * Redirects the getMaxHealth call inside the kill-reward lambda of TPGainEvents, so the reward
 * formula receives CombatTrainingReward.healthBudget of the entity's unscaled health instead of
 * its raw maximum health.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.CombatTrainingReward;
import com.dramenix.noeabosses.RealisticProgression;
import com.dragonminez.server.events.players.TPGainEvents;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Replaces the raw max health passed to DMZ's kill reward formula with a bounded budget. */
@Mixin(value = TPGainEvents.class, remap = false)
public abstract class CombatTrainingRewardMixin {
    /**
     * Only the invoke target is remapped; the lambda is matched by its exact name as written.
     */
    @Redirect(method = "lambda$onEntityDeath$5", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getMaxHealth()F", remap = true), remap = false)
    private static float noea$boundedKillReward(LivingEntity entity) {
        return CombatTrainingReward.healthBudget(RealisticProgression.unscaledHealth(entity));
    }
}
