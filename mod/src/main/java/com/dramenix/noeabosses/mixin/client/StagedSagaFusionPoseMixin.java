/*
 * Calls StagedSagaFusionPose.apply on the saga model once DBSagaModel.setCustomAnimations returns.
 * The fusion rotations are therefore written after the model's own posing in that call, and that
 * posing cannot overwrite them. Because of require = 1, mixin application fails outright if the
 * target signature is not found.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.StagedSagaFusionPose;
import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animation.AnimationState;

@Mixin(value = DBSagaModel.class, remap = false)
public abstract class StagedSagaFusionPoseMixin {

    @Inject(
        method = "setCustomAnimations(Lcom/dragonminez/common/init/entities/sagas/DBSagasEntity;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
        at = @At("RETURN"),
        remap = false,
        require = 1)
    private void noeabosses$applyFusionRotations(
            DBSagasEntity entity,
            long instanceId,
            AnimationState<?> animationState,
            CallbackInfo callback) {
        // The cast goes through Object because this class is not a DBSagaModel at compile time; at
        // runtime, this is the model.
        StagedSagaFusionPose.apply((DBSagaModel) (Object) this, entity);
    }
}
