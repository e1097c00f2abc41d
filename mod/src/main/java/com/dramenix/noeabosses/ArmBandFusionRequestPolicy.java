/*
 * Pure tick arithmetic for Arm Band invitations, with 20 ticks counted as one second.
 */
package com.dramenix.noeabosses;

/** Timing rules used by the server-mediated consent flow. */
public final class ArmBandFusionRequestPolicy {
    public static final long REQUEST_TIMEOUT_TICKS = 15L * 20L;
    public static final long DECLINE_COOLDOWN_TICKS = 10L * 20L;

    public static boolean expired(long createdAtTick, long currentTick) {
        // Strict comparison: a request made at tick 1000 is still live at 1300 and expires at
        // 1301.
        return currentTick > createdAtTick + REQUEST_TIMEOUT_TICKS;
    }

    public static long declineCooldownEnd(long currentTick) {
        // A negative tick is clamped to 0 first; a decline at tick 1000 locks requests until 1200,
        // and onDeclineCooldown is false from 1200 on.
        return Math.max(0L, currentTick) + DECLINE_COOLDOWN_TICKS;
    }

    public static boolean onDeclineCooldown(long cooldownEndTick, long currentTick) {
        return currentTick < cooldownEndTick;
    }

    private ArmBandFusionRequestPolicy() {
    }
}
