package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.PassiveTrainingReward;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.server.events.players.TPGainEvents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Sends passive training rewards through PassiveTrainingReward and skips the
 * source scaling for stats that were already boosted.
 */
@Mixin(value = TPGainEvents.class, remap = false)
public abstract class PassiveTrainingRewardMixin {

	@Redirect(method = "lambda$onPlayerTick$1",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/stats/character/Resources;addTrainingPoints(F)V",
					ordinal = 0),
			require = 1)
	private static void noea$passiveSource(Resources resources, float amount) {
		PassiveTrainingReward.award(resources, amount);
	}

	@Redirect(method = "onTPGain",
			at = @At(value = "INVOKE",
					target = "Lcom/dragonminez/common/stats/StatsData;calculateTPGain(ILcom/dragonminez/common/config/TpSource;)I"),
			require = 1)
	private static int noea$onePassiveBoost(StatsData stats, int amount, TpSource source) {
		return PassiveTrainingReward.alreadyBoosted(stats) ? amount :
				stats.calculateTPGain(amount, source);
	}
}
