/*
 * Makes saga NPCs that StepVanishService reports as action-locked count as stunned, and makes them
 * skip rotateBodyToTarget. Both hooks act only when m_9236_().f_46443_ is false; when it is true,
 * both methods keep their native behaviour.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.StepVanishService;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps action-locked saga NPCs stunned on the server and stops them rotating
 * toward their target while locked.
 */
@Mixin(value = DBSagasEntity.class, remap = false)
public abstract class CombatNpcStunMixin {

    /**
     * Runs at RETURN and only ever overrides to true. A native true stays true, and an unlocked
     * NPC keeps whatever the native check returned.
     */
    @Inject(method = "isStunned", at = @At("RETURN"), cancellable = true)
    private void noea$sharedStun(CallbackInfoReturnable<Boolean> cir) {
        DBSagasEntity self = (DBSagasEntity) (Object) this;
        if (!self.m_9236_().f_46443_ && StepVanishService.actionLocked(self)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Cancelling at HEAD skips the whole method for that call, so a locked NPC's body is not
     * turned toward the target.
     */
    @Inject(method = "rotateBodyToTarget", at = @At("HEAD"), cancellable = true)
    private void noea$preserveSpin(LivingEntity target, CallbackInfo ci) {
        DBSagasEntity self = (DBSagasEntity) (Object) this;
        if (!self.m_9236_().f_46443_ && StepVanishService.actionLocked(self)) {
            ci.cancel();
        }
    }
}
