/*
 * Moves addon state from a saga entity to its replacement during finishTransformationSpawn. At
 * HEAD it transfers party scale and deep-space state. Just before the replacement is passed to
 * addFreshEntity, it takes a stat snapshot, and it swaps the first getMaxHealth read for an
 * unscaled value. At TAIL it hands over the spar, finishes the deep-space transfer and passes on
 * the power-up shockwave.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DeepSpaceEncounterService;
import com.dramenix.noeabosses.PowerUpShockwaveService;
import com.dramenix.noeabosses.RealisticEncounterBalance;
import com.dramenix.noeabosses.RealisticProgression;
import com.dramenix.noeabosses.SagaStatRecovery;
import com.dramenix.noeabosses.SparringMatchService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries addon encounter state from a transforming saga entity over to the entity
 * that replaces it.
 */
@Mixin(value = DBSagasEntity.class, remap = false)
public abstract class DBSagasTransformationMixin {

    @Inject(
            method = "finishTransformationSpawn",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z", remap = true),
            remap = false)
    private void noea$snapshotNativeQuestStats(DBSagasEntity newEntity, boolean fullHealth, CallbackInfo ci) {
        // Runs just before Level.addFreshEntity, so the snapshot sees the replacement before it is
        // added to the level.
        SagaStatRecovery.snapshotTransformation(newEntity);
    }

    @Inject(method = "finishTransformationSpawn", at = @At("HEAD"), remap = false)
    private void noea$transferPartyScale(DBSagasEntity newEntity, boolean fullHealth, CallbackInfo ci) {
        // One null check guards both transfers, so a null replacement gets nothing at HEAD.
        if (newEntity != null) {
            RealisticEncounterBalance.transferPartyScale((DBSagasEntity) (Object) this, newEntity);
            DeepSpaceEncounterService.transferTransformation((DBSagasEntity) (Object) this, newEntity);
        }
    }

    /**
     * Uses the old saga's unscaled max health where upstream copies it onto the
     * replacement, so scaling from the previous stage is not applied again.
     */
    @Redirect(method = "finishTransformationSpawn", at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/init/entities/sagas/DBSagasEntity;getMaxHealth()F", ordinal = 0, remap = true), remap = false)
    private float noea$unscaledTransformationHealth(DBSagasEntity entity) {
        // Only the first getMaxHealth call in the method (ordinal 0) is replaced, and any later
        // call returns the normal value. The double from unscaledHealth is narrowed to float.
        return (float) RealisticProgression.unscaledHealth(entity);
    }

    /**
     * Hands the spar, deep-space encounter and power-up shockwave state over to the
     * transformed replacement.
     */
    @Inject(method = "finishTransformationSpawn", at = @At("TAIL"), remap = false)
    private void noeabosses$keepSparAlive(DBSagasEntity newEntity, boolean fullHealth, CallbackInfo ci) {
        // SparringMatchService and PowerUpShockwaveService are called even when newEntity is null,
        // unlike the deep-space call, so both must cope with a null replacement.
        SparringMatchService.transferTransformedEnemy((DBSagasEntity) (Object) this, newEntity);
        if (newEntity != null) {
            // fullHealth is passed through exactly as finishTransformationSpawn received it.
            DeepSpaceEncounterService.finishTransformation(newEntity, fullHealth);
        }
        PowerUpShockwaveService.transformed((DBSagasEntity) (Object) this, newEntity);
    }
}
