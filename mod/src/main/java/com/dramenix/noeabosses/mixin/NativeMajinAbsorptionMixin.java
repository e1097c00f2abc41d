/*
 * Hooks native Majin absorption so it shares targets with other absorption systems through
 * AbsorptionCoexistence under the owner label "dmz". Eligibility is denied for targets already
 * claimed, and applyAbsorption claims its target first, cancelling if the claim fails. Afterwards
 * the caster is selected as owner or the claim is released, depending on whether an absorption
 * actually landed. Virtual absorption and slot ejection are reconciled the same way.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorptionCoexistence;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.racial.impl.MajinAbsorption;
import com.dragonminez.common.stats.StatsData;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps native Majin absorption away from targets claimed elsewhere, claims
 * its own targets, and reconciles absorption ownership after native grants
 * and ejections.
 */
@Mixin(value = MajinAbsorption.class, remap = false)
public abstract class NativeMajinAbsorptionMixin {
    @Inject(method = "isEligibleTarget",
            at = @At("RETURN"), cancellable = true, require = 1)
    private static void noea$claimedTarget(LivingEntity target, ServerPlayer caster, GeneralServerConfig.MajinRacialConfig config,
                                                 CallbackInfoReturnable<Boolean> callback) {
        // Runs at RETURN, so a native false stays false; only a native true is turned to false
        // when the target is already claimed.
        if (AbsorptionCoexistence.claimed(target)) callback.setReturnValue(false);
    }

    @Inject(method = "applyAbsorption",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$claim(ServerPlayer caster, StatsData stats, LivingEntity target, CallbackInfo callback) {
        // A refused claim cancels the native absorption before it changes anything.
        if (!AbsorptionCoexistence.claim(caster, target, "dmz")) callback.cancel();
    }

    @Inject(method = "applyAbsorption", at = @At("RETURN"), require = 1)
    private static void noea$captured(ServerPlayer caster, StatsData stats, LivingEntity target, CallbackInfo callback) {
        // Success is judged by the result, not a return value: an absorption entry whose sourceId
        // equals the target's id must now exist.
        if (stats.getRacialData().getAbsorptions().stream()
            .anyMatch(s -> target.m_20148_().equals(s.sourceId()))) {
            AbsorptionCoexistence.select(caster, stats, "dmz", true);
        } else {
            // Releasing here means a failed absorption does not leave the target claimed by this
            // caster.
            AbsorptionCoexistence.releaseClaim(caster, target, "dmz");
        }
    }

    @Inject(method = "applyVirtualAbsorption",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$claimVirtual(ServerPlayer caster, StatsData stats, UUID sourceId, String typeId,
                                          double powerRatio, double copiedRatio, CallbackInfo callback) {
        // Claim the source entity if it is loaded in any level. When no level holds it, no claim
        // is made and the native virtual absorption runs unchecked.
        LivingEntity target = noea$loaded(caster, sourceId);
        if (target != null && !AbsorptionCoexistence.claim(caster, target, "dmz")) callback.cancel();
    }

    @Inject(method = "applyVirtualAbsorption", at = @At("RETURN"), require = 1)
    private static void noea$virtualCaptured(ServerPlayer caster, StatsData stats, UUID sourceId, String typeId,
                                             double powerRatio, double copiedRatio, CallbackInfo callback) {
        // As in the non-virtual path, the caster is selected as "dmz" owner only when an absorption
        // entry for the source now exists; otherwise a claim on a loaded source is released.
        if (stats.getRacialData().getAbsorptions().stream()
            .anyMatch(s -> sourceId.equals(s.sourceId()))) {
            AbsorptionCoexistence.select(caster, stats, "dmz", true);
        } else {
            LivingEntity target = noea$loaded(caster, sourceId);
            if (target != null) AbsorptionCoexistence.releaseClaim(caster, target, "dmz");
        }
    }

    /** The source entity in the first level that holds it loaded, or null. */
    @Unique
    private static LivingEntity noea$loaded(ServerPlayer caster, UUID sourceId) {
        for (ServerLevel level : caster.f_8924_.m_129785_()) {
            if (level.m_8791_(sourceId) instanceof LivingEntity target) return target;
        }
        return null;
    }

    @Inject(method = "ejectSlot",
            at = @At("RETURN"), require = 1)
    private static void noea$ejected(ServerPlayer caster, StatsData stats, int slot, CallbackInfo callback) {
        // The flag passed is whether the recorded owner, read with the caster's V090Data, is
        // "dmz".
        AbsorptionCoexistence.reconcileBonuses(stats,
            "dmz".equals(AbsorptionCoexistence.owner(stats, V090Data.getOrMigrate(caster))));
    }
}
