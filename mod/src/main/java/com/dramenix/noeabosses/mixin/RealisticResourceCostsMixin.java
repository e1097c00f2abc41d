/*
 * Changes four StatsData resource getters, but only while RealisticProgression.formsActive is
 * true; otherwise every original value comes back untouched. The energy drain hook also feeds the
 * passive Ki hook, so any change to the upkeep rule changes Ki recovery as well.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticModeService;
import com.dramenix.noeabosses.RealisticProgression;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts DragonMineZ's resource accessors while Realistic forms are active:
 * Stamina per hit in a form, Energy upkeep, passive Ki recovery and Health
 * recovery during Kaioken.
 */
@Mixin(value = StatsData.class, remap = false)
public abstract class RealisticResourceCostsMixin {

	/**
	 * This applies only while a form or stack form is active. Example: 4 per hit with an STM
	 * multiplier of 2.5 gives 10, and punchCost turns that into the final cost using max stamina
	 * and stamina regen.
	 */
	@Inject(method = "getStaminaPerHit", at = @At("RETURN"), cancellable = true,
			remap = false)
	private void noea$staminaCost(CallbackInfoReturnable<Double> ci) {
		StatsData stats = (StatsData) (Object) this;
		if (!RealisticProgression.formsActive(stats) ||
				(!stats.getCharacter().hasActiveForm() &&
						!stats.getCharacter().hasActiveStackForm()))
			return;
		double scaled = ci.getReturnValue() *
				Math.max(1.0D, stats.getTotalMultiplier("STM"));
		ci.setReturnValue(RealisticModeService.punchCost(scaled, stats.getMaxStamina(),
				stats.getStaminaRegenPerSecond()));
	}

	@Inject(method = "getEffectiveEnergyDrain", at = @At("RETURN"), cancellable = true,
			remap = false)
	private void noea$energyUpkeep(CallbackInfoReturnable<Double> ci) {
		StatsData stats = (StatsData) (Object) this;
		// A drain of zero or less means the form has no upkeep, so the original value is kept.
		if (!RealisticProgression.formsActive(stats) || ci.getReturnValue() <= 0.0D) return;

		double adjusted = stats.getAdjustedEnergyDrain();
		// Flooring the baseline at 1 keeps the division below from dividing by zero.
		double baseline = Math.max(1, ConfigManager.getCombatConfig().getBaselineFormDrain());
		double intendedPoolDrain = adjusted / baseline;

		// Upkeep is a share of max Energy, capped at 5%.
		double cap = stats.getMaxEnergy() *
				Math.min(0.05D, Math.max(0.0D, intendedPoolDrain) * 0.05D);
		// The larger value wins, so the original drain is never lowered. Example: adjusted 5 over
		// baseline 10 gives 0.5, which is a 2.5% share, or 25 of 1000 max Energy. Adjusted 20
		// would give 10%, which is held at 50. A negative ratio gives 0.
		ci.setReturnValue(Math.max(ci.getReturnValue(), cap));
	}

	@Inject(method = "getEnergyRegenPerSecond", at = @At("RETURN"), cancellable = true,
			remap = false)
	private void noea$passiveKi(boolean charging, CallbackInfoReturnable<Double> ci) {
		StatsData stats = (StatsData) (Object) this;
		// While charging, regen is left alone.
		if (charging || !RealisticProgression.formsActive(stats)) return;
		// This calls the upkeep hook above, so the drain already includes its floor. A drain of 50
		// limits regen to 12.5, and a drain of zero leaves regen unchanged.
		double drain = stats.getEffectiveEnergyDrain();
		if (drain > 0.0D) ci.setReturnValue(Math.min(ci.getReturnValue(), drain * 0.25D));
	}

	/**
	 * Caps Health recovery during Kaioken at a quarter of its Health drain.
	 */
	@Inject(method = "getHealthRegenPerSecond", at = @At("RETURN"), cancellable = true,
			remap = false)
	private void noea$kaiokenHealthRecovery(CallbackInfoReturnable<Double> ci) {
		StatsData stats = (StatsData) (Object) this;
		// The active stack form group must equal kaioken, ignoring letter case.
		if (!RealisticProgression.formsActive(stats) ||
				!"kaioken".equalsIgnoreCase(stats.getCharacter().getActiveStackFormGroup()))
			return;
		double drain = stats.getEffectiveHealthDrain();
		// Example: a Health drain of 8 limits recovery to 2. With no drain, recovery is unchanged.
		if (drain > 0.0D) ci.setReturnValue(Math.min(ci.getReturnValue(), drain * 0.25D));
	}
}
