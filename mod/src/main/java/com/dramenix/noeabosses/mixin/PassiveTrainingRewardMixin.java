/*
 * Redirects one training point grant inside the TPGainEvents player tick lambda to
 * PassiveTrainingReward.award.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PassiveTrainingReward;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.server.events.players.TPGainEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Sends passive training rewards through PassiveTrainingReward, which adds them
 * as boosted training points.
 */
@Mixin(value = TPGainEvents.class, remap = false)
public abstract class PassiveTrainingRewardMixin {

	/**
	 * Because of ordinal 0, only the first addTrainingPoints call in that lambda is redirected and
	 * later calls stay untouched. With require 1, applying the mixin fails if that call is not
	 * found.
	 */
	@Redirect(method = "lambda$onPlayerTick$1",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/stats/character/Resources;addTrainingPoints(F)V",
					ordinal = 0),
			require = 1)
	private static void noea$passiveSource(Resources resources, float amount) {
		PassiveTrainingReward.award(resources, amount);
	}
}
