package com.dramenix.noeabosses;

/** Bounds for the cooldowns of the super dash. */
public final class SuperDashCooldownPolicy {
    public static final long MAX_LEGAL_COOLDOWN_TICKS = 40L;

    private SuperDashCooldownPolicy() {}

    /** Returns only a remaining delay of one to 40 ticks, otherwise zero. */
    public static long remaining(long deadline, long now) {
        long remaining = deadline - now;
        return remaining <= 0L || remaining > MAX_LEGAL_COOLDOWN_TICKS ? 0L : remaining;
    }
}
