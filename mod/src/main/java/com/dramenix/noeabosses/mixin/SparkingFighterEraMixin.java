/*
 * Raises the era that KernRules.eraOfGroup returns to the POST_BUU constant of the same enum. This
 * happens only when the group's base group is gated by PostBuuProgression and the version check
 * passes. A null group, a null result or an era already at or past POST_BUU is returned unchanged.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PostBuuProgression;
import com.dramenix.noeabosses.SparkingCompatibility;
import com.dragonminez.common.util.FusionForms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.yami.dmzsparking.fighter.KernRules", remap = false)
public abstract class SparkingFighterEraMixin {
    @Inject(method = "eraOfGroup(Ljava/lang/String;)Lcom/yami/dmzsparking/story/Era;", at = @At("RETURN"),
            cancellable = true, require = 0)
    private static void noea$usePostBuuFighterEra(String group, CallbackInfoReturnable<Enum<?>> callback) {
        if (group == null || !PostBuuProgression.gated(FusionForms.baseGroup(group))
                || !SparkingCompatibility.supportedVersion()) return;
        var requiredEra = callback.getReturnValue();
        if (requiredEra == null) return;
        // The enum type is only reachable by name, so its constants are read from the returned
        // value. For example, a result with ordinal 2 and POST_BUU at ordinal 4 gives POST_BUU; if
        // no constant is named POST_BUU, nothing changes.
        for (var era : requiredEra.getDeclaringClass().getEnumConstants()) {
            if ("POST_BUU".equals(era.name())
                    && requiredEra.ordinal() < era.ordinal()) {
                callback.setReturnValue(era);
                return;
            }
        }
    }
}
