/*
 * Multiplies ki attack costs by the ENE multiplier while RealisticProgression.formsActive is true.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.RealisticProgression;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.KiAttackData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = KiAttackData.class, remap = false)
public abstract class RealisticKiCostMixin {

	/**
	 * The multiplier is floored at 1, so the cost never drops. A cost of 30 with a multiplier of 3
	 * becomes 90, and a multiplier of 0.5 leaves it at 30.
	 */
	@Inject(method = "getCalculatedCost", at = @At("RETURN"), cancellable = true,
			remap = false)
	private void noea$scaledKiCost(StatsData stats, CallbackInfoReturnable<Double> ci) {
		if (RealisticProgression.formsActive(stats))
			ci.setReturnValue(ci.getReturnValue() *
					Math.max(1.0D, stats.getTotalMultiplier("ENE")));
	}
}
