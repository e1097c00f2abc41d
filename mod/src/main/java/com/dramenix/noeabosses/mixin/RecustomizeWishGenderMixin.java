/*
 * Opens an AppearanceEditSession for the player whenever the re-customize wish is granted.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AppearanceEditSession;
import com.dragonminez.common.wish.wishes.ReCustomizeWish;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Begins an appearance edit session when the re-customize wish is granted. */
@Mixin(value = ReCustomizeWish.class, remap = false)
public abstract class RecustomizeWishGenderMixin {
    @Inject(method = "grant", at = @At("HEAD"), require = 1)
    private void noea$authorizeBodyChoice(
            final ServerPlayer player, final CallbackInfo callback) {
        // The session begins before the upstream grant body runs. The injection is not
        // cancellable, so the grant always continues afterwards.
        AppearanceEditSession.begin(player);
    }
}
