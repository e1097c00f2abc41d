/*
 * Both hooks run at RETURN, after TransformationsHelper has made its own decision.
 * SaiyanAwakeningService.blocked can only overturn that decision negatively; otherwise the
 * original result stands.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SaiyanAwakeningService;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides forms blocked by the Saiyan awakening from selection and the next-form lookup. */
@Mixin(value = TransformationsHelper.class, remap = false)
public abstract class SaiyanAwakeningGateMixin {
    @Inject(method = "isSelectableForm", at = @At("RETURN"), cancellable = true)
    private static void noea$select(StatsData stats, String group, String form,
                                    CallbackInfoReturnable<Boolean> callback) {
        // A blocked form is reported false whatever the original answer was.
        if (SaiyanAwakeningService.blocked(stats, group, form)) callback.setReturnValue(false);
    }

    @Inject(method = "getNextAvailableForm", at = @At("RETURN"), cancellable = true)
    private static void noea$next(StatsData stats, CallbackInfoReturnable<FormConfig.FormData> callback) {
        // A null result means there is no candidate, so there is nothing to check. The group comes
        // from getTransformTargetGroup because this method has no group argument. A blocked
        // candidate yields null; no later form is searched for.
        FormConfig.FormData formData = callback.getReturnValue();
        if (formData != null && SaiyanAwakeningService.blocked(stats,
                TransformationsHelper.getTransformTargetGroup(stats), formData.getName()))
            callback.setReturnValue(null);
    }
}
