/*
 * Takes the array that getFormSkillTpCosts computed and returns whatever
 * RealisticProgression.prices builds from the race name, the skill and that array.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticProgression;
import com.dragonminez.common.config.RaceCharacterConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes every form skill TP cost read through Realistic progression pricing.
 */
@Mixin(value = RaceCharacterConfig.class, remap = false)
public abstract class RealisticFormPricesMixin {

	/**
	 * Shadowed so the hook can call the config's real getRaceName.
	 */
	@Shadow
	public abstract String getRaceName();

	/**
	 * RETURN covers every exit path, and the original array goes to prices unchanged.
	 */
	@Inject(method = "getFormSkillTpCosts", at = @At("RETURN"), cancellable = true)
	private void noea$worldFormPrices(String skill, CallbackInfoReturnable<Integer[]> callback) {
		callback.setReturnValue(RealisticProgression.prices(getRaceName(), skill,
				callback.getReturnValue()));
	}
}
