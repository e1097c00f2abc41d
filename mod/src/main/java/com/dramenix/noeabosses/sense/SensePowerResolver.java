/*
 * Picks one power source per entity in a fixed precedence: training dummies, then players, then
 * the NoeaMatchedBattlePower and NoeaDeepSpacePowerExact persistent values, then the master power
 * table, then IBattlePower, else 0. Player power also depends on the character being ready and on
 * fusion and absorption data.
 */
package com.dramenix.noeabosses.sense;

import com.dramenix.noeabosses.AbsorptionCoexistence;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.entity.TrainingDummyEntity;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Resolves the released power Universe Sense reads for an entity. */
public final class SensePowerResolver {
	public static StatsData stats(LivingEntity entity) {
		return StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
	}

	public static double released(LivingEntity entity) {
		if (entity instanceof TrainingDummyEntity dummy)
			return dummy.sensePower();
		if (entity instanceof Player player) {
			StatsData stats = stats(player);
			// A player for whom SenseAccess.characterReady is false reads as 0.
			if (!SenseAccess.characterReady(player, stats))
				return 0;
			V090Data data = V090Data.getOrMigrate(player);
			// A fusion override replaces the stat power and is scaled by power release: an
			// override of 1e6 at 50% gives 5e5.
			if (data.fusionBattlePowerOverride > 0)
				return SensePolicy.sane(data.fusionBattlePowerOverride
					* Math.max(0, stats.getResources().getPowerRelease()) / 100.0);
			double power = stats.getBattlePowerExact();
			// Only the released share of the absorbed power counts.
			if (data.absorptionPower > 0 && AbsorptionCoexistence.noeaEffectsActive(stats)) {
				// Example: power 1000 with 400 absorbed at 50% release gives 600 + 200 = 800.
				power = Math.max(0, power - data.absorptionPower)
					+ data.absorptionPower * Math.max(0, stats.getResources().getPowerRelease()) / 100.0;
			}
			return SensePolicy.sane(power);
		}
		if (entity.getPersistentData().m_128441_("NoeaMatchedBattlePower"))
			return SensePolicy.sane(entity.getPersistentData().m_128459_("NoeaMatchedBattlePower"));
		if (entity.getPersistentData().m_128441_("NoeaDeepSpacePowerExact"))
			return SensePolicy.sane(entity.getPersistentData().m_128459_("NoeaDeepSpacePowerExact"));
		if (entity instanceof MastersEntity master) {
			double specified = MasterSensePower.power(master.getMasterName());
			// Masters with no positive table entry fall through to the IBattlePower check.
			if (specified > 0)
				return specified;
		}
		if (entity instanceof IBattlePower power)
			return SensePolicy.sane(power.getBattlePower());
		return 0;
	}

	private SensePowerResolver() {
	}
}
