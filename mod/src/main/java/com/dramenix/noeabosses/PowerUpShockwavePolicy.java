/*
 * Pure threshold math for power-up shockwaves: fullRelease derives the release percentage counted
 * as full, and qualifies decides whether a power change is a spike. Only MIN_POWER and
 * RAPID_RELEASE_TICKS are read here; the other constants give radius, cooldown and push values for
 * callers.
 */
package com.dramenix.noeabosses;

/** Threshold math deciding when a power-up releases a shockwave. */
public final class PowerUpShockwavePolicy {
    public static final double MIN_POWER = 2_100_000.0D;
    public static final double RADIUS = 6.0D;
    public static final int RAPID_RELEASE_TICKS = 120;
    public static final int COOLDOWN = 60;
    public static final double PUSH_DISTANCE = 9.0D;
    public static final double GUARDED_PUSH_DISTANCE = 0.8D;
    public static final double PUSH_SPEED = 1.35D;
    public static final int PUSH_TICKS = 24;

    public static boolean qualifies(double before, double after, boolean formChanged,
                                    int releaseBefore, int releaseAfter, long ticksSinceLowestRelease) {
        // Fixes full release at 100 for callers that do not compute it.
        return qualifies(before, after, formChanged, releaseBefore, releaseAfter, 100, ticksSinceLowestRelease);
    }

    /** Full release grows with potential unlocks, is capped by the stat limit and never drops below 100%. */
    public static int fullRelease(int potentialUnlock, int statReleaseLimit) {
        // Negative unlocks count as zero and a limit of 0 or less means no cap; long arithmetic
        // avoids overflow before clamping. Unlock 12 gives 110, limited by 105 to 105; unlock 4
        // gives 70, raised to 100; a limit of 80 still yields 100.
        long uncapped = 50L + Math.max(0, potentialUnlock) * 5L;
        if (statReleaseLimit > 0) uncapped = Math.min(uncapped, statReleaseLimit);
        return (int) Math.max(100L, Math.min(Integer.MAX_VALUE, uncapped));
    }

    /** A spike is a form change gaining over 5% power, or a rapid climb to full release. */
    public static boolean qualifies(double before, double after, boolean formChanged,
                                    int releaseBefore, int releaseAfter, int fullRelease,
                                    long ticksSinceLowestRelease) {
        // NaN, infinite, or at most MIN_POWER never qualifies. With before 3,000,000 and a form
        // change, after must exceed 3,150,000; release rising from 90 to 100 qualifies only if the
        // lowest release was 0 to 120 ticks ago.
        if (!Double.isFinite(after) || after <= MIN_POWER) return false;
        boolean substantialForm = formChanged && after > before * 1.05D;
        boolean rapidFullRelease = releaseBefore < fullRelease && releaseAfter >= fullRelease
                && ticksSinceLowestRelease >= 0 && ticksSinceLowestRelease <= RAPID_RELEASE_TICKS;
        return substantialForm || rapidFullRelease;
    }

    private PowerUpShockwavePolicy() {}
}
