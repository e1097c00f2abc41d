/*
 * Supplies the numbers and tests for absorption and goo attacks, reading live values from
 * V1Config. It also checks whether an identity names a synthetic fighter, and formats percentages
 * and cooldown seconds as text.
 */
package com.dramenix.noeabosses;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Absorption constants and checks. */
public final class AbsorptionRules {
    public static final double SHARE = 0.35;
    public static final double FORM_CHANCE = 0.75;
    public static final double HEALTH_LIMIT = 0.35;
    public static final int GOO_COOLDOWN = 200;
    public static final double GOO_DAMAGE = 0.05;

    /** Clamps to [0, 1e100]; non-finite values become zero. */
    public static double finite(double value) {
        // NaN, infinities and negatives become 0, and anything above 1e100 is capped at 1e100.
        return Double.isFinite(value) ? Math.max(0D, Math.min(1e100D, value)) : 0D;
    }
    public static double gain(double power) {
        // Clamped power times the configured absorb factor, so NaN or negative power gains 0.
        return finite(power) * V1Config.value(V1Config.ABSORB_POWER);
    }
    public static boolean weakened(double health, double maximum) {
        // The health fraction is compared with a 1e-7 tolerance, so 35 of 100 health passes at a
        // 0.35 limit despite rounding; zero, negative or non-finite values never count as
        // weakened.
        return Double.isFinite(health) && Double.isFinite(maximum)
            && health > 0D && maximum > 0D && health / maximum <= healthLimit() + 1e-7D;
    }
    public static boolean copies(float roll) {
        // A roll in [0, chance) copies the form, so at a chance of 0.75 a roll of exactly 0.75
        // fails, and a negative roll always fails.
        return roll >= 0F && roll < V1Config.value(V1Config.ABSORB_FORM);
    }
    public static double healthLimit() {
        return V1Config.value(V1Config.ABSORB_HEALTH);
    }
    public static int cooldown() {
        return V1Config.value(V1Config.GOO_COOLDOWN);
    }
    public static double gooDamage() {
        return V1Config.value(V1Config.GOO_DAMAGE);
    }

    /**
     * Whether the identity names an android, bio-android, Cell or Dr. Gero; any namespace and a
     * "saga_" prefix are ignored.
     */
    public static boolean synthetic(String identity) {
        String id = identity == null ? "" : identity.toLowerCase(Locale.ROOT);
        // Keeps only the part after the last colon; with no colon, lastIndexOf gives -1 and the
        // whole string stays.
        id = id.substring(id.lastIndexOf(':') + 1);
        if (id.startsWith("saga_")) id = id.substring(5);
        // For example "dragonminez:saga_a17_ssj" reduces to "a17_ssj" and matches the a13 to a21
        // pattern, while "a12" does not.
        return id.startsWith("android") || id.startsWith("bioandroid") || id.startsWith("bio_android")
            || id.startsWith("gamma") || id.equals("cell") || id.startsWith("cell_")
            || id.startsWith("perfect_cell") || id.startsWith("imperfect_cell")
            || id.startsWith("semi_perfect_cell") || id.startsWith("super_android")
            || id.startsWith("super_17") || id.matches("a(?:1[3-9]|20|21)(?:_.*)?")
            || id.equals("gero") || id.equals("drgero") || id.startsWith("gero_");
    }
    public static String percent(double fraction) {
        // Rounds half-up to two places and drops trailing zeros: 0.35 gives "35%", 0.125 gives
        // "12.5%" and 1 gives "100%".
        return BigDecimal.valueOf(fraction * 100D)
            .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "%";
    }
    public static String cooldownSeconds() {
        // Converts ticks at 20 per second; division by 20 always terminates, so the exact divide
        // cannot throw, and 200 gives "10" while 30 gives "1.5".
        return BigDecimal.valueOf(cooldown()).divide(BigDecimal.valueOf(20))
            .stripTrailingZeros().toPlainString();
    }
    private AbsorptionRules() {}
}
