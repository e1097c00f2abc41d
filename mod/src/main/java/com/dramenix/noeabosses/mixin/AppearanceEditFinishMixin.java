/*
 * Hooks the return of the character-update packet's handler lambda so that
 * AppearanceEditSession.finish runs for the sending player once the rest of that lambda has run.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AppearanceEditSession;
import com.dragonminez.common.network.C2S.UpdateCharacterC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Finishes the player's appearance-edit session once the character update packet
 * has been handled.
 */
@Mixin(value = UpdateCharacterC2S.class, remap = false)
public abstract class AppearanceEditFinishMixin {

    /**
     * require = 1 makes mixin loading fail when no lambda$handle$0 matches, so the session can't
     * silently stay unfinished.
     */
    @Inject(method = "lambda$handle$0", at = @At("RETURN"), require = 1)
    private static void noea$finishGrantedBodyChoice(UpdateCharacterC2S packet, ServerPlayer serverPlayer, StatsData data, CallbackInfo ci) {
        AppearanceEditSession.finish(serverPlayer);
    }
}
