/*
 * Wraps FusionLogic.executeMetamoru with ArmBandFusionBridge. The HEAD hook calls prepare and the
 * RETURN hook calls restoreOriginalRaces, so bridge setup and teardown bracket every call. Each
 * redirect in between checks ArmBandFusionBridge.ignoresPowerGap(). When it is false, the redirect
 * returns the original call's value unchanged, so normal fusions behave natively.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ArmBandFusionBridge;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.server.util.FusionLogic;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets Arm Bands perform cross-race Metamoru fusion. The bridge is prepared at the start
 * of the native call, lifts the power-gap threshold and the fusion skill level gate while
 * active, and restores the partner's original race when the call returns.
 */
@Mixin(value = FusionLogic.class, remap = false)
public abstract class ArmBandMetamoruMixin {

    /**
     * Runs before any code in executeMetamoru, so the bridge is prepared by the time the
     * redirected calls inside it run.
     */
    @Inject(method = "executeMetamoru", at = @At("HEAD"), remap = false)
    private static void noeabosses$prepareCrossRaceBand(
            ServerPlayer controller,
            ServerPlayer partner,
            StatsData controllerData,
            StatsData partnerData,
            CallbackInfoReturnable<Boolean> cir) {
        ArmBandFusionBridge.prepare(controller, partner, controllerData, partnerData);
    }

    @Redirect(method = "metamoruBlocker", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/config/GeneralServerConfig$GameplayConfig;getMetamoruFusionThreshold()Ljava/lang/Double;"),
            remap = false)
    private static Double noeabosses$ignoreDancePowerGapForArmBands(
            GeneralServerConfig.GameplayConfig gameplay) {
        // While the bridge is active, the configured threshold is replaced by 1.0 and the config
        // getter is not called at all. Otherwise the configured Double is returned as is.
        return ArmBandFusionBridge.ignoresPowerGap()
                ? 1.0D
                : gameplay.getMetamoruFusionThreshold();
    }

    @Redirect(method = "executeMetamoru", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/skills/Skills;getSkillLevel(Ljava/lang/String;)I"),
            remap = false)
    private static int noeabosses$bandDurationLevel(Skills skills, String skillName) {
        // Only "fusion" is lifted, and only while the bridge is active: it reports the maximum
        // level, floored at 1, instead of the learned one. Example: learned 0 with a maximum of 5
        // gives 5, and a maximum of 0 gives 1.
        return ArmBandFusionBridge.ignoresPowerGap() && "fusion".equals(skillName)
                ? Math.max(1, skills.getMaxSkillLevel(skillName))
                : skills.getSkillLevel(skillName);
    }

    @Redirect(method = "executeMetamoru", at = @At(
            value = "INVOKE",
            target = "Lcom/dragonminez/common/stats/skills/Skills;getMaxSkillLevel(Ljava/lang/String;)I"),
            remap = false)
    private static int noeabosses$bandDurationMaximum(Skills skills, String skillName) {
        // actual is read once and reused. A "fusion" maximum of 0 becomes 1, the same floor as the
        // level redirect, so the lifted level never exceeds the reported maximum.
        int actual = skills.getMaxSkillLevel(skillName);
        return ArmBandFusionBridge.ignoresPowerGap() && "fusion".equals(skillName)
                ? Math.max(1, actual)
                : actual;
    }

    @Inject(method = "executeMetamoru", at = @At("RETURN"), remap = false)
    private static void noeabosses$restoreCrossRaceBand(
            ServerPlayer controller,
            ServerPlayer partner,
            StatsData controllerData,
            StatsData partnerData,
            CallbackInfoReturnable<Boolean> cir) {
        // Only the partner is passed here. A RETURN injection runs at normal returns only, not
        // when executeMetamoru throws.
        ArmBandFusionBridge.restoreOriginalRaces(partner);
    }
}
