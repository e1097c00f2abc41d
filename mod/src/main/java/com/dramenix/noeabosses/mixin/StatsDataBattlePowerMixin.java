/*
 * Adjusts the exact battle power that StatsData reports. When the m_5776_ check is false, a
 * positive fusion override in the player's V090Data replaces the result outright. Android-upgraded
 * stats are recomputed by calling getBattlePowerExact again with the upgrade flag briefly cleared,
 * and then scaled. All other results are scaled at RETURN by DivineCombatScaling, with absorption
 * power added on top.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorptionCoexistence;
import com.dramenix.noeabosses.DivineCombatScaling;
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

/**
 * Applies fusion overrides, finite android battle power and server-side combat scaling
 * to the exact battle power.
 */
@Mixin(value = StatsData.class, remap = false)
public abstract class StatsDataBattlePowerMixin {
    /**
     * Per-thread reentrancy flag. It is true only during the nested getBattlePowerExact call made
     * for android stats, so both hooks leave that inner call alone.
     */
    private static final ThreadLocal<Boolean> NOEA_CALCULATING_ANDROID_BP =
            ThreadLocal.withInitial(() -> false);

    @Shadow
    @Final
    private Status status;

    @Inject(method = "getBattlePowerExact", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void noeabosses$calculateFiniteAndroidBattlePower(CallbackInfoReturnable<Double> callback) {
        Player player = ((StatsData) (Object) this).getPlayer();
        if (player != null && !player.m_9236_().m_5776_()) {
            long fusionPower = V090Data.getOrMigrate(player)
                    .fusionBattlePowerOverride;
            // A value of zero or below means there is no fusion override.
            if (fusionPower > 0L) {
                callback.setReturnValue((double) fusionPower);
                return;
            }
        }
        if (!status.isAndroidUpgraded() || NOEA_CALCULATING_ANDROID_BP.get()) {
            return;
        }
        // The order matters. The flag is set before the upgrade is cleared so the nested call
        // neither re-enters this branch nor gets scaled at RETURN. The finally block restores the
        // upgrade flag and clears the thread-local even if the nested call throws.
        NOEA_CALCULATING_ANDROID_BP.set(true);
        status.setAndroidUpgraded(false);
        double finite;
        try {
            finite = ((StatsData) (Object) this).getBattlePowerExact();
        } finally {
            status.setAndroidUpgraded(true);
            NOEA_CALCULATING_ANDROID_BP.remove();
        }
        // The nested call skipped the RETURN scaling, so scaling and absorption are applied here
        // instead, under the same m_5776_ condition.
        if (player != null && !player.m_9236_().m_5776_()) {
            StatsData stats = (StatsData) (Object) this;
            finite = DivineCombatScaling.scaleBattlePower(
                    finite, DivineCombatScaling.serverMultiplier(
                            player, stats))
                    // Absorbed power is added only in the server calculation.
                    + (AbsorptionCoexistence.noeaEffectsActive(stats)
                    ? V090Data.getOrMigrate(player)
                    .absorptionPower : 0.0);
        }
        callback.setReturnValue(finite);
    }

    @Inject(method = "getBattlePowerExact", at = @At("RETURN"), cancellable = true,
            remap = false)
    private void noeabosses$applyServerCombatPower(CallbackInfoReturnable<Double> callback) {
        // The nested android computation is skipped here because the HEAD hook scales it.
        if (NOEA_CALCULATING_ANDROID_BP.get()) {
            return;
        }
        StatsData stats = (StatsData) (Object) this;
        Player player = stats.getPlayer();
        if (player == null || player.m_9236_().m_5776_()) {
            return;
        }
        // Absorption is added after scaling and is not multiplied. With absorptionPower 500, the
        // result is the scaled base plus 500.
        callback.setReturnValue(DivineCombatScaling.scaleBattlePower(
                callback.getReturnValueD(),
                DivineCombatScaling.serverMultiplier(player, stats))
                + (AbsorptionCoexistence.noeaEffectsActive(stats)
                ? V090Data.getOrMigrate(player)
                .absorptionPower : 0.0));
    }
}
