/*
 * Cancels BuuArc.completed at its start for a leading completion whose player SparkingFilmClosing
 * reports as sharing an active closing for that quest. Every other completion runs as before.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingFilmClosing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the separate Buu arc closing when the player shares an active film closing. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.BuuArc", remap = false)
public abstract class SparkingFilmClosingMixin {
    @Inject(method = "completed(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Ljava/lang/String;Z)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void noea$skipSeparateClosingForSharedFilm(ServerLevel level, ServerPlayer player, String quest,
                                                              boolean leads, CallbackInfo callback) {
        // leads is tested first, so a non-leading completion never reaches the shared-closing
        // lookup and is never canceled.
        if (leads && SparkingFilmClosing.sharesActiveClosing(level, player, quest)) callback.cancel();
    }
}
