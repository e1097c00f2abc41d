/*
 * Filters the players that native World Boss sessions treat as the audience, and stops refused
 * players from joining. Both checks use ActivityAdmission.allowNativeWorldBoss.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.ActivityAdmission;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.server.world.worldboss.WorldBossSession;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps players refused by the activity admission out of native World Boss audiences in range
 * and out of native World Boss joins.
 */
@Mixin(value = WorldBossSession.class, remap = false)
public abstract class NativeWorldBossAdmissionMixin {
    @Redirect(
            method = "refreshAudience",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerLevel;players()Ljava/util/List;",
                    remap = true),
            require = 1)
    private List<ServerPlayer> noea$eligibleAudience(
            final ServerLevel level, final ServerLevel context, final WorldBossEntity boss,
            final GeneralServerConfig.WorldBossConfig config) {
        double range = config.getContributionRange();
        // A player stays in the audience if m_5833_() is true, if they are farther than the
        // contribution range, or if they are admitted. The range is compared squared: a range of
        // 32 tests against 1024. Only refused players inside the range are dropped.
        return level.m_6907_().stream().filter(player -> player.m_5833_()
                || player.m_20280_(boss) > range * range
                || ActivityAdmission.allowNativeWorldBoss(player)).toList();
    }

    @Inject(method = "join", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$admit(final ServerLevel level, final ServerPlayer player,
            final GeneralServerConfig.WorldBossConfig config, final CallbackInfo callback) {
        // Cancelling at the head skips the whole upstream join, so a refused player is never added
        // to the session.
        if (!ActivityAdmission.allowNativeWorldBoss(player)) callback.cancel();
    }
}
