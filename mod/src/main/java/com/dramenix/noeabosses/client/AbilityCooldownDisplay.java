package com.dramenix.noeabosses.client;

/** How far an ability icon has refilled while its cooldown runs. */
public final class AbilityCooldownDisplay {
    private AbilityCooldownDisplay() {}

    /** 0 just after use, 1 when ready: with 30 of 120 ticks left the icon is 0.75 refilled. */
    public static float refillFraction(int remainingTicks, int totalTicks) {
        if (totalTicks <= 0 || remainingTicks <= 0) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, 1.0F - remainingTicks / (float) totalTicks));
    }
}
