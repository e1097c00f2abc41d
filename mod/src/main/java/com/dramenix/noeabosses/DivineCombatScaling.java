/*
 * Computes one combat multiplier for a player from five sources: evil eye form, hakai tags, ultra
 * instinct stamina, custom form and true ultra instinct. Each source gives 1.0 when inactive.
 * combine multiplies only the values that are at least 1 and caps the product at 32, so no source
 * can lower the result. scaleBattlePower and scaleDamage then apply a multiplier with a floor of 1
 * and clamp overflow.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.world.entity.player.Player;

/** Shared, bounded combat multipliers for forms that scale with gameplay state. */
public final class DivineCombatScaling {
    /**
     * Upper bound used by combine both for its early exit and for the final clamp.
     */
    public static final double MAX_COMBINED_MULTIPLIER = 32.0D;

    private DivineCombatScaling() {}

    public static double serverMultiplier(Player player, StatsData data) {
        // Null inputs, or a true m_5776_ on the player's level, give the neutral 1.0.
        if (player == null || data == null || player.m_9236_().m_5776_()) return 1.0D;
        V090Data state = V090Data.getOrMigrate(player);
        double evilEye = evilEyeMultiplier(state.demonEvilEye, state.demonEvilEyeForm);
        // The hakai bonus is read from three marker strings in the player's m_19880_ set.
        double hakai = hakaiMultiplier(
                player.m_19880_().contains("noeabosses.destroyer.hakai_active"),
                player.m_19880_().contains("noeabosses.destroyer.appointed"),
                player.m_19880_().contains("noeabosses.destroyer.apprentice"));
        // Stamina feeds the ultra instinct bonus, so it grows as current stamina falls.
        double ultraInstinct = ultraInstinctMultiplier(AbsorbedForms.stackGroup(data), AbsorbedForms.stackId(data),
                data.getResources().getCurrentStamina(), data.getMaxStamina());
        double customForm = CustomFormService.isActive(data.getCharacter(), state)
                ? CustomFormService.attackMultiplier(data.getCharacter(), state) : 1.0D;
        double trueUi = TrueUltraInstinct.active(data) ? 1.25D : 1.0D;
        return combine(evilEye, hakai, ultraInstinct, customForm, trueUi);
    }

    public static double evilEyeMultiplier(boolean active, int form) {
        return active ? EvilEyeScale.scaleForForm(form) : 1.0D;
    }

    /**
     * Appointed takes precedence over apprentice: an active player with both markers gets 1.5.
     */
    public static double hakaiMultiplier(boolean active, boolean appointed, boolean apprentice) {
        if (!active) return 1.0D;
        if (appointed) return 1.5D;
        return apprentice ? 1.25D : 1.0D;
    }

    public static double ultraInstinctMultiplier(String group, String formId, double stamina, double maxStamina) {
        // Any group other than ultrainstinct, or a max stamina that is not finite or not positive,
        // gives 1.0.
        if (!"ultrainstinct".equalsIgnoreCase(safe(group)) || !Double.isFinite(maxStamina) || maxStamina <= 0.0) return 1.0D;
        // Stamina is clamped to the range 0 to max, and a non-finite value counts as full, which
        // gives no bonus.
        double current = Double.isFinite(stamina) ? Math.max(0.0, Math.min(maxStamina, stamina)) : maxStamina;
        double depletion = 1.0D - (current / maxStamina);
        double maxBonus = "mastered".equalsIgnoreCase(safe(formId)) ? 0.75D : 0.50D;
        // With 25 of 100 stamina, depletion is 0.75, so the mastered form gives 1 + 0.75 × 0.75 =
        // 1.5625 and other forms give 1.375.
        return 1.0D + depletion * maxBonus;
    }

    public static double combine(double... multipliers) {
        double result = 1.0D;
        if (multipliers == null) return result;
        for (double value : multipliers) {
            // Values that are non-finite or below 1 are skipped rather than multiplied, so they
            // cannot reduce the product.
            if (!Double.isFinite(value) || value < 1.0D) continue;
            result *= value;
            // Stops at the cap: 4 × 4 × 2 reaches 32 on the third value and returns 32 without
            // reading the rest.
            if (!Double.isFinite(result) || result >= MAX_COMBINED_MULTIPLIER) return MAX_COMBINED_MULTIPLIER;
        }
        return Math.max(1.0D, Math.min(MAX_COMBINED_MULTIPLIER, result));
    }

    public static double scaleBattlePower(double battlePower, double multiplier) {
        // Zero stays 0 and a negative battle power becomes 0, without scaling.
        if (!Double.isFinite(battlePower) || battlePower <= 0.0D) return Math.max(0.0D, battlePower);
        // A multiplier below 1 is treated as 1, so scaling never lowers the value.
        double scaled = battlePower * Math.max(1.0D, multiplier);
        return Double.isFinite(scaled) ? scaled : Double.MAX_VALUE;
    }

    public static float scaleDamage(float damage, double multiplier) {
        if (!Float.isFinite(damage) || damage <= 0.0F) return Math.max(0.0F, damage);
        double scaled = damage * Math.max(1.0D, multiplier);
        // The product is computed in double and clamped to Float.MAX_VALUE, so the cast cannot
        // produce infinity.
        return (float) Math.min(Float.MAX_VALUE, Double.isFinite(scaled) ? scaled : Float.MAX_VALUE);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
