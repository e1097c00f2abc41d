/*
 * Hooks the head of the native raid manager's startRaid. Raid types claimed by
 * NativeRaidDefinitions never start through it. Every other type starts only when
 * ActivityAdmission.nativePartyProblem returns no refusal for the leader. Whenever a start is
 * refused, the callback's return value is set to null in place of the native Raid.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ActivityAdmission;
import com.dramenix.noeabosses.raid.NativeRaidDefinitions;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RaidManager.class, remap = false)
public abstract class NativeRaidAdmissionMixin {
    // =========================================================================
    //  Noea-owned raid types are only created through /noearaid. Every other
    //  native raid must first pass party admission.
    // =========================================================================
    @Inject(method = "startRaid", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$admitParty(ServerLevel level, BlockPos center, ServerPlayer leader, String type,
                                        CallbackInfoReturnable<Raid> cir) {
        // Owned types are refused whatever the party state is. The null check on leader guards
        // only the message, and the start is cancelled with null either way.
        if (NativeRaidDefinitions.owns(type)) {
            if (leader != null) {
                leader.m_213846_(Component.m_237113_("Open /noearaid to create this Noea encounter."));
            }
            cir.setReturnValue(null);
            return;
        }
        // The true flag is passed only here; the tournament guard runs the same check with false.
        Component refusal = ActivityAdmission.nativePartyProblem(leader, true);
        // A null refusal means admission passed, so the callback is left untouched and native
        // startRaid runs normally.
        if (refusal != null) {
            leader.m_213846_(refusal);
            cir.setReturnValue(null);
        }
    }
}
