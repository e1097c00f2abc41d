/*
 * Swaps the flight skill level read while a fly toggle packet is handled for a value from
 * HellFlight. Once the handling lambda finishes, it tells HellFlight that flight was toggled.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.HellFlight;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skill;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets HellFlight supply the flight skill level when the fly toggle packet is handled.
 */
@Mixin(value = FlyToggleC2S.class, remap = false)
public abstract class HellFlightToggleMixin {

	/**
	 * Replaces only the lambda's getLevel call on the skill. The handler gets that skill first,
	 * then the lambda's own packet, player and stats arguments. The toggle code sees HellFlight's
	 * answer, which is based on the real level.
	 */
	@Redirect(method = "lambda$handle$0",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/stats/skills/Skill;getLevel()I"))
	private static int noea$temporaryFlight(Skill skill, FlyToggleC2S packet, ServerPlayer player, StatsData stats) {
		return HellFlight.level(player, skill.getName(), skill.getLevel());
	}

	/**
	 * TAIL runs this after the lambda's body, so the substituted level has already been used.
	 */
	@Inject(method = "lambda$handle$0", at = @At("TAIL"))
	private static void noea$rememberBorrowedFlight(FlyToggleC2S packet, ServerPlayer player, StatsData stats,
			CallbackInfo ci) {
		HellFlight.activated(player, stats);
	}
}
