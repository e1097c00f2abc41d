/*
 * Carries encounter state across a saga boss transformation in finishTransformationSpawn. At the
 * head, party scaling and deep-space encounter state move from the current entity to the
 * transformed one. The first getMaxHealth call in that method reads the unscaled health instead.
 * At the tail, a sparring match is moved to the transformed enemy and the deep-space
 * transformation is finished with the absorbStats flag.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DeepSpaceEncounterService;
import com.dramenix.noeabosses.RealisticEncounterBalance;
import com.dramenix.noeabosses.RealisticProgression;
import com.dramenix.noeabosses.SparringMatchService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = DBSagasEntity.class, remap = false)
public abstract class DBSagasTransformationMixin {
    @Inject(method = "finishTransformationSpawn", at = @At("HEAD"), remap = false)
    private void noea$transferPartyScale(DBSagasEntity transformed, boolean absorbStats, CallbackInfo ci) {
        // Both transfers need a target, so nothing is moved when no transformed entity was
        // spawned.
        if (transformed != null) {
            RealisticEncounterBalance.transferPartyScale((DBSagasEntity) (Object) this, transformed);
            DeepSpaceEncounterService.transferTransformation((DBSagasEntity) (Object) this, transformed);
        }
    }

    /**
     * Hands the unscaled health of the current stage to the transformed stage
     * instead of its scaled maximum health.
     */
    @Redirect(method = "finishTransformationSpawn",
            at = @At(value = "INVOKE",
                     target = "Lcom/dragonminez/common/init/entities/sagas/DBSagasEntity;getMaxHealth()F",
                     ordinal = 0, remap = true),
            remap = false)
    private float noea$unscaledTransformationHealth(DBSagasEntity self) {
        // The unscaled health is narrowed to float to match the redirected getMaxHealth.
        return (float) RealisticProgression.unscaledHealth(self);
    }

    @Inject(method = "finishTransformationSpawn", at = @At("TAIL"), remap = false)
    private void noeabosses$keepSparAlive(DBSagasEntity transformed, boolean absorbStats, CallbackInfo ci) {
        // This transfer is made even when transformed is null, unlike the deep-space step below.
        SparringMatchService.transferTransformedEnemy((DBSagasEntity) (Object) this, transformed);
        if (transformed != null)
            DeepSpaceEncounterService.finishTransformation(transformed, absorbStats);
    }
}
