/*
 * Extends PausedShare.managed so that a quest also counts as managed when
 * SparkingCompatibility.usesFilmParticipantPause accepts it.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Marks directed film chapters as managed by the paused-share handling. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.PausedShare", remap = false)
public abstract class SparkingFilmParticipantPauseMixin {
    @Inject(method = "managed(Ljava/lang/String;)Z", at = @At("RETURN"),
            cancellable = true, require = 0)
    private static void noea$includeDirectedFilmChapters(String quest, CallbackInfoReturnable<Boolean> callback) {
        // Only a false result can become true. A quest the target already reports as managed is
        // returned unchanged, and the film check is not called for it.
        if (!callback.getReturnValueZ() && SparkingCompatibility.usesFilmParticipantPause(quest))
            callback.setReturnValue(true);
    }
}
