/*
 * Pure arithmetic for defense timing plus Chain, the one stateful piece. Chain tracks a single
 * combo across calls to connect and decides how much stun each hit adds or when the chain breaks
 * into protection.
 */
package com.dramenix.noeabosses;

import java.util.Arrays;

/** Timing and chain-stun arithmetic for melee defense. */
public final class DefensiveCombatPolicy {
    public static final int WINDOW = 3;
    public static final int COOLDOWN = 2;
    public static final int RECOVERY = 1;
    public static final int EVASION = 0;
    public static final int CHAIN_BUDGET = 24;
    public static final int CHAIN_MAX_AGE = 60;
    public static final int PROTECTED_RECOVERY = 12;

    /**
     * Rounds ping up to whole hundreds and clamps the result to 0..3, e.g. 150 → 2, 1 → 1, 0 or
     * negative → 0.
     */
    public static int oneWayTicks(int ping) {
        return (int) Math.min(3L, Math.max(0L, ((long) ping + 99L) / 100L));
    }

    public static boolean timed(long now, long impact, int ping) {
        // Holds only for pings of 0..200 and an impact at most WINDOW ticks ahead, e.g. now 10
        // with impact 13 is timed, but impact 14 or 9 is not.
        return ping >= 0 && ping <= 200 && now <= impact && impact - now <= WINDOW;
    }

    public static long evasionUntil(long now, long impact) {
        // Evasion runs to one past the impact, capped at four, e.g. now 10 and impact 12 give 13;
        // an impact already past gives now.
        return now + Math.max(0L, Math.min(4L, impact - now + 1L));
    }

    public record Extension(int stunTicks, boolean separate, long protectedUntil) {}

    public static final class Chain {
        /**
         * The -100 start values make the first connect reset the chain for any now above -80.
         */
        private long started = -100L;
        private long lastHit = -100L;
        private long protectedUntil;
        private int used;
        private int hits;
        private final int[] finishers = new int[6];

        public boolean protectedAt(long now) { return now < protectedUntil; }

        public Extension connect(long now, int finisherId) {
            if (protectedAt(now)) return new Extension(0, false, protectedUntil);
            // A new chain starts after a gap of more than 20 since the last hit, or once an
            // earlier protection has ended.
            if (now - lastHit > 20L || (protectedUntil > 0 && now >= protectedUntil)) {
                started = now; hits = 0; used = 0; protectedUntil = 0;
                Arrays.fill(finishers, 0);
            }
            lastHit = now;
            // The same finisher is accepted twice per chain; its third use separates the targets.
            boolean repeat = finisherId > 0 && finisherId < finishers.length && ++finishers[finisherId] > 2;
            // Only ids 1 to 5 count toward repeats. Plain hits request 3 first, then 2, then
            // RECOVERY once 12 is spent; finisher 1 requests 8 and other finishers 5, dropping to
            // 3 after 12.
            int requested = finisherId == 0 ? (hits == 0 ? 3 : used < 12 ? 2 : RECOVERY)
                : used < 12 ? (finisherId == 1 ? 8 : 5) : 3;
            ++hits;
            // E.g. plain hits spend 3, 5, ..., 13, then 1 each; from 23 the next hit would reach
            // 24, so the chain breaks and grants 12 of protection.
            if (repeat || now - started >= CHAIN_MAX_AGE || used + requested >= CHAIN_BUDGET) {
                used = CHAIN_BUDGET; protectedUntil = now + PROTECTED_RECOVERY;
                return new Extension(0, true, protectedUntil);
            }
            used += requested;
            return new Extension(requested, false, protectedUntil);
        }

        public int spent() { return used; }
    }

    private DefensiveCombatPolicy() {}
}
