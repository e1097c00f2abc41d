/*
 * Reads race and gender from the StatsSync packet through AppearanceEditPacketAccessor at the
 * start of its handler lambda. It passes them, with the player and StatsData, to
 * AppearanceEditSession.applyGender before the rest of the lambda runs. AppearanceEditFinishMixin
 * later closes the same session.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AppearanceEditSession;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes the race and gender from an incoming StatsSync packet to the appearance-edit
 * session before the packet is handled.
 */
@Mixin(value = StatsSyncC2S.class, remap = false)
public abstract class AppearanceEditGenderMixin {

    @Inject(method = "lambda$handle$1", at = @At("HEAD"), require = 1)
    private static void noea$applyGrantedBodyChoice(ServerPlayer serverPlayer, StatsSyncC2S packet, StatsData data, CallbackInfo ci) {
        // The cast works because the accessor mixin targets StatsSyncC2S, so every packet instance
        // implements it at runtime.
        AppearanceEditPacketAccessor accessor = (AppearanceEditPacketAccessor) packet;
        AppearanceEditSession.applyGender(serverPlayer, data, accessor.noea$race(), accessor.noea$gender());
    }
}
