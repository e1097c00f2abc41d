/*
 * Runs party admission at the head of native tournament sign-up. When
 * ActivityAdmission.nativePartyProblem returns a refusal, that Component becomes the sign-up
 * result and native sign-up never runs. This check passes false where the raid guard passes true.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ActivityAdmission;
import com.dragonminez.server.world.tournament.Tournament;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Tournament.Manager.class, remap = false)
public abstract class NativeTournamentAdmissionMixin {
    // =========================================================================
    //  Party admission is checked before native sign-up; a refusal is returned
    //  as the sign-up result.
    // =========================================================================
    @Inject(method = "signUp", at = @At("HEAD"), cancellable = true,
            require = 1)
    private static void noea$admitParty(ServerPlayer leader, String id, BlockPos center,
                                        CallbackInfoReturnable<Component> cir) {
        Component refusal = ActivityAdmission.nativePartyProblem(leader, false);
        if (refusal != null) {
            // A null refusal leaves the callback untouched and native signUp goes ahead. A
            // non-null refusal reaches the caller in place of native's own result.
            cir.setReturnValue(refusal);
        }
    }
}
