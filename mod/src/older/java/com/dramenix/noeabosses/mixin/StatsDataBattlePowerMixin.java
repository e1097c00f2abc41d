/*
 * Wraps getBattlePowerExact with a HEAD hook and a RETURN hook. At HEAD a positive
 * fusionBattlePowerOverride is returned as is. For android-upgraded status, the method re-enters
 * itself with the flag cleared to get the plain value, then scales it and adds majin absorption.
 * The RETURN hook applies the same scaling and absorption to the ordinary result. A thread-local
 * flag keeps the nested call from being adjusted twice.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.DivineCombatScaling;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Status;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the server-only combat scale, fusion override and absorption power to battle power. */
@Mixin(value = StatsData.class, remap = false)
public abstract class StatsDataBattlePowerMixin {
    /**
     * Per-thread re-entry flag, true only while the nested call made at HEAD runs, so both hooks
     * can tell that call apart from an outside one.
     */
    private static final ThreadLocal<Boolean> NOEA_CALCULATING_ANDROID_BP =
            ThreadLocal.withInitial(() -> false);

    @Shadow @Final private Status status;

    @Inject(method = "getBattlePowerExact", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$calculateFiniteAndroidBattlePower(CallbackInfoReturnable<Double> callback) {
        Player player = ((StatsData) (Object) this).getPlayer();
        if (player != null && !player.m_9236_().m_5776_()) {
            long fusionPower = com.dramenix.noeabosses.V090Data.getOrMigrate(player).fusionBattlePowerOverride;
            // A positive override takes precedence over every other calculation; zero or less
            // means no override.
            if (fusionPower > 0L) { callback.setReturnValue((double) fusionPower); return; }
        }
        // During the nested call the upgraded status is cleared and the flag is set, so the nested
        // call reaches neither this branch nor the RETURN adjustment.
        if (!status.isAndroidUpgraded() || NOEA_CALCULATING_ANDROID_BP.get()) return;
        NOEA_CALCULATING_ANDROID_BP.set(true);
        status.setAndroidUpgraded(false);
        double finite;
        // finally restores the upgraded status and clears the flag even if the nested call throws,
        // so the status is not left cleared.
        try { finite = ((StatsData) (Object) this).getBattlePowerExact(); }
        finally {
            status.setAndroidUpgraded(true);
            NOEA_CALCULATING_ANDROID_BP.remove();
        }
        // Scaling is applied here because the nested result skipped the RETURN hook, and
        // cancelling at HEAD keeps this outer call's RETURN hook from running too.
        if (player != null && !player.m_9236_().m_5776_()) {
            StatsData stats = (StatsData) (Object) this;
            finite = DivineCombatScaling.scaleBattlePower(
                    finite, DivineCombatScaling.serverMultiplier(player, stats))
                    + (MajinAbsorptionService.isMajin(stats)
                    ? com.dramenix.noeabosses.V090Data.getOrMigrate(player).absorptionPower : 0.0D);
        }
        callback.setReturnValue(finite);
    }

    @Inject(method = "getBattlePowerExact", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$applyServerCombatPower(CallbackInfoReturnable<Double> callback) {
        // The nested inner call is left unadjusted; the HEAD hook scales its value once it
        // returns.
        if (NOEA_CALCULATING_ANDROID_BP.get()) return;
        StatsData stats = (StatsData) (Object) this;
        Player player = stats.getPlayer();
        // Without a player, or when m_5776_ reports true, the value is returned unscaled.
        if (player == null || player.m_9236_().m_5776_()) return;

        callback.setReturnValue(DivineCombatScaling.scaleBattlePower(
                callback.getReturnValueD(), DivineCombatScaling.serverMultiplier(player, stats))
                + (MajinAbsorptionService.isMajin(stats)
                ? com.dramenix.noeabosses.V090Data.getOrMigrate(player).absorptionPower : 0.0D));
    }
}
