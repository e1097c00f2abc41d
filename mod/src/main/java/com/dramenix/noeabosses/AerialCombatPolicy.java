/*
 * Timing and scaling rules for aerial melee: contact reach, branch names, which contact count ends
 * a chain in which branch, charge fraction, damage ratios, windup and launch distance. Values come
 * from CombatExchangeConfig with built-in fallbacks, and InputBuffer holds one buffered press
 * until its expiry tick.
 */
package com.dramenix.noeabosses;

/** Aerial combat timing, damage and launch rules. */
public final class AerialCombatPolicy {
    public static final int BEAT = 5, WINDOW = 36, CHARGE_CAP = 20, BUFFER = 1, BUFFER_TICKS = 8;
    public static final double CONTACT_GAP = 1.5, ARRIVAL_TOLERANCE = .12;

    /** Contact reach from both entities' widths plus the contact gap. */
    public static double reach(float attackerWidth, float targetWidth) {
        // Example: widths 0.6 and 0.6 give 1.5 + 0.6 = 2.1.
        return CONTACT_GAP + (attackerWidth + targetWidth) * .5;
    }

    public static String name(int branch) {
        return switch (branch) {
            case 1 -> "Heavy Stagger";
            case 2 -> "Kick Away";
            case 3 -> "Turnaround Strike";
            case 4 -> "Ki Wave";
            case 5 -> "Kick Away Finisher";
            default -> "Light";
        };
    }

    /** Maps a contact count to its ender branch, or -1 when none applies. */
    public static int ender(int contacts) { return contacts == 2 ? 1 : contacts == 3 ? 3 : (contacts == 1 || contacts == 4) ? 2 : -1; }
    public static boolean vanishable(int branch) { return branch > 0; }
    /** A hit counts as frontal when the facing dot product is at least 0.25. */
    public static boolean frontHit(double facingDot) { return facingDot >= .25; }

    /**
     * Charge grows linearly over CHARGE_CAP ticks, clamped to 0..1: 10 ticks gives 0.5 and 30
     * ticks gives 1.
     */
    public static double charge(long ticks) { return Math.max(0, Math.min(1, ticks / (double)CHARGE_CAP)); }
    public static double damageRatio(int branch, double charge) {
        // Branch 0 uses the light ratio, branch 1 the heavy ratio, and every other branch the
        // finisher ratio.
        return branch == 0 ? CombatExchangeConfig.value(
                CombatExchangeConfig.LIGHT_RATIO, .18) : branch == 1
                ? CombatExchangeConfig.value(CombatExchangeConfig.HEAVY_RATIO, .35)
                : CombatExchangeConfig.value(CombatExchangeConfig.FINISHER_RATIO, .45);
    }
    public static int windup(int branch, int defenderPing) {
        int base = branch == 0 ? CombatExchangeConfig.value(CombatExchangeConfig.LIGHT_TICKS, 5)
                : CombatExchangeConfig.value(CombatExchangeConfig.HEAVY_TICKS, 7);
        // Adds the defender's one-way latency in ticks, so a higher ping gives a longer windup.
        return base + DefensiveCombatPolicy.oneWayTicks(defenderPing);
    }
    public static double launchDistance(int branch, double charge) {
        // Only Kick Away (2) and branches 4 and up launch, and 4 and up use the finisher distance.
        // Example: branch 2 at charge 0.5 gives 10 + 2.5 = 12.5 with the defaults.
        if (branch <= 1 || branch == 3) return 0;
        double base = branch >= 4
                ? CombatExchangeConfig.value(CombatExchangeConfig.FINISHER_DISTANCE, 14.0)
                : CombatExchangeConfig.value(CombatExchangeConfig.KICK_DISTANCE, 10.0);
        return base + Math.max(0, Math.min(1, charge)) * 5;
    }

    /**
     * A new press is refused while one is still live, and take consumes the press and reports
     * whether it had not yet expired. Expiry is inclusive: a press offered at tick 100 with age 8
     * stays pending through tick 108.
     */
    public static final class InputBuffer {
        private long expires = -1;
        public boolean offer(long now) {
            if (expires >= now) return false;
            expires = now + CombatExchangeConfig.value(CombatExchangeConfig.INPUT_AGE, 8);
            return true;
        }
        public boolean pending(long now) { return expires >= now; }
        public boolean take(long now) { boolean valid = expires >= now; expires = -1; return valid; }
        public void clear() { expires = -1; }
    }

    private AerialCombatPolicy() {}
}
