/*
 * Estimates a battle power for each of two fighters, merges the two into one figure and maps that
 * figure onto the tier codes of FlowClashTierPolicy. Every value passes through sane, so NaN,
 * infinite or negative input counts as 0 and no value exceeds 1e18.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class FlowClashPowerPolicy {
    /**
     * These thresholds are inclusive lower bounds, and tierFromCombinedPower checks them from the
     * highest down.
     */
    static final double SUPER_SAIYAN_POWER = 100_000_000.0;
    static final double SUPER_SAIYAN_THREE_POWER = 10_000_000_000.0;
    static final double BLUE_OR_LEGENDARY_POWER = 100_000_000_000.0;
    private static final double SECOND_FIGHTER_WEIGHT = 0.35D;

    private FlowClashPowerPolicy() {
    }

    static int tier(LivingEntity first, LivingEntity second) {
        double firstPower = resolve(first);
        double secondPower = resolve(second);
        return tierFromCombinedPower(combine(firstPower, secondPower));
    }

    /**
     * Returns the first source that applies: an override in persistent data, then a matched power,
     * then a roster fighter looked up by spar id or else by top fighter id, then a positive exact
     * stats power, then a positive IBattlePower value, then a formula. The first three sources are
     * returned even when they are 0.
     */
    static double resolve(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        if (entity.getPersistentData().m_128441_("NoeaFlowClashPowerOverride")) {
            return sane(entity.getPersistentData().m_128459_("NoeaFlowClashPowerOverride"));
        }
        if (entity.getPersistentData().m_128441_("NoeaMatchedBattlePower")) {
            return sane(entity.getPersistentData().m_128459_("NoeaMatchedBattlePower"));
        }
        String fighterId = entity.getPersistentData().m_128461_("NoeaSparFighter");
        if (fighterId.isBlank()) {
            fighterId = entity.getPersistentData().m_128461_("NoeaTopFighter");
        }
        SparringRoster.Fighter fighter = SparringRoster.get(fighterId);
        if (fighter != null) {
            return sane(fighter.battlePower());
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
        if (stats != null) {
            double exact = sane(stats.getBattlePowerExact());
            if (exact > 0.0D) {
                return exact;
            }
        }
        if (entity instanceof IBattlePower powered) {
            double power = sane(powered.getBattlePower());
            if (power > 0.0D) {
                return power;
            }
        }
        // The fallback weights the first value by 10 and the attribute by 25 and is floored at 1;
        // values 20 and 3 give 200 + 75 = 275.
        return Math.max(1.0D, entity.m_21233_() * 10.0D + entity.m_21133_(Attributes.f_22281_) * 25.0D);
    }

    /**
     * The order of the arguments does not matter. 1e8 and 2e7 give 1e8 + 7e6 = 1.07e8, which is
     * tier SUPER_SAIYAN, while two fighters of 6e7 each give 8.1e7 and stay NORMAL.
     */
    static double combine(double firstPower, double secondPower) {
        double first = sane(firstPower);
        double second = sane(secondPower);
        double strongest = Math.max(first, second);
        double partner = Math.min(first, second);
        // The weaker fighter adds only a fraction of its power to the stronger one.
        return sane(strongest + partner * SECOND_FIGHTER_WEIGHT);
    }

    static int tierFromCombinedPower(double power) {
        double safe = sane(power);
        if (safe >= BLUE_OR_LEGENDARY_POWER) {
            return FlowClashTierPolicy.BLUE_OR_LEGENDARY;
        }
        if (safe >= SUPER_SAIYAN_THREE_POWER) {
            return FlowClashTierPolicy.SUPER_SAIYAN_THREE_PLUS;
        }
        if (safe >= SUPER_SAIYAN_POWER) {
            return FlowClashTierPolicy.SUPER_SAIYAN;
        }
        return FlowClashTierPolicy.NORMAL;
    }

    private static double sane(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0E18D, value)) : 0.0D;
    }
}
