/*
 * Lets HellFlight lend flight through DMZ's flight-mode packet handler. Each skill level the
 * handler reads is replaced by HellFlight's value, and HellFlight is told once the handler
 * finishes.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellFlight;
import com.dragonminez.common.network.C2S.FlightModeC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FlightModeC2S.class, remap = false)
public abstract class HellFlightModeMixin {
    /**
     * Redirects every getLevel call in the lambda, not just the fly skill's. HellFlight receives
     * the skill name and real level, and its return is what the handler uses. The trailing
     * parameters capture the lambda's arguments.
     */
    @Redirect(method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                    target = "Lcom/dragonminez/common/stats/skills/Skill;getLevel()I"))
    private static int noea$temporaryFlight(Skill skill, FlightModeC2S packet,
            ServerPlayer player, StatsData stats) {
        return HellFlight.level(player, skill.getName(), skill.getLevel());
    }

    /**
     * TAIL fires only when the handler reaches its end, after the redirected level checks have
     * taken effect.
     */
    @Inject(method = "lambda$handle$0",
            at = @At("TAIL"))
    private static void noea$rememberBorrowedFlight(FlightModeC2S packet, ServerPlayer player,
            StatsData stats, CallbackInfo callback) {
        HellFlight.activated(player, stats);
    }
}
