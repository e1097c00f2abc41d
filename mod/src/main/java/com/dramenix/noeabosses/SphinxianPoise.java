package com.dramenix.noeabosses;

/** Poise cooldown: ready RECOVERY_TICKS after the last reset. */
public final class SphinxianPoise {
    public static final int RECOVERY_TICKS = 120;
    public static final float DAMAGE_MULTIPLIER = 1.20F, STAMINA_FRACTION = 0.05F;
    private long readyAt;
    private boolean announced;

    public SphinxianPoise(long now) {
        reset(now);
    }

    public void reset(long now) {
        readyAt = now + RECOVERY_TICKS;
        announced = false;
    }

    public boolean ready(long now) {
        return now >= readyAt;
    }

    /** Returns true only once per recovery, on the first check after it is ready. */
    public boolean announce(long now) {
        if (!ready(now) || announced) return false;
        announced = true;
        return true;
    }

    /** Returns false while still recovering; otherwise starts a new recovery. */
    public boolean consume(long now) {
        if (!ready(now)) return false;
        reset(now);
        return true;
    }

    public static float restoredStamina(float current, float maximum) {
        if (!Float.isFinite(current) || !Float.isFinite(maximum) || maximum <= 0F) return current;
        return Math.min(maximum, Math.max(0F, current) + maximum * STAMINA_FRACTION);
    }
}
