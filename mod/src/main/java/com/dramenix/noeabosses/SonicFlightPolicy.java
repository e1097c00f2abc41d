/*
 * Holds the flight tier rules, the tier speeds and a double-tap detector, with all timings counted
 * in game ticks. nextTier decides which tier the next double tap switches to. speed turns a tier
 * and the sprint speed into a bounded flight speed. Gesture tracks key edges for each player:
 * callers must feed it press and release, then call activated or cancel after acting on a tap.
 */
package com.dramenix.noeabosses;

/** Minecraft-free policy for the double-tap flight modes. */
public final class SonicFlightPolicy {
  public static final int DOUBLE_PRESS = 7, REARM = 4, STOP_COOLDOWN = 20;

  /** Both levels must reach 8; Tier II also needs the first level to reach the second. */
  public static int nextTier(int current, int mastery, int flightLevel) {
    if (mastery < 8 || flightLevel < 8) return 0;
    // The tiers cycle 0 to 1 to 2 and back to 0. Example: mastery 8 with flight level 10 goes from
    // 1 straight back to 0.
    return current == 0 ? 1 : current == 1 && mastery >= flightLevel ? 2 : 0;
  }

  /** Tier I slightly exceeds normal sprint; Tier II is a bounded fast ceiling. */
  public static double speed(int tier, double sprintSpeed) {
    return speed(tier, sprintSpeed, 1.3, 1.65);
  }

  /** Keeps Tier II genuinely faster than Tier I even for a malformed config. */
  public static double speed(
      int tier, double sprintSpeed, double tierOneMultiplier, double tierTwoMultiplier) {
    if (!Double.isFinite(sprintSpeed) || sprintSpeed <= 0 || tier < 1 || tier > 2) return 0;
    double one = Double.isFinite(tierOneMultiplier) ? Math.max(1.1, Math.min(2.0, tierOneMultiplier)) : 1.3;
    double two = Double.isFinite(tierTwoMultiplier) ? Math.max(one + .1, Math.min(2.5, tierTwoMultiplier)) : Math.max(one + .1, 1.65);
    // The result is also capped by an absolute bound per tier.
    return Math.min(tier == 1 ? 4.5 : 6.0, Math.max(.8, sprintSpeed) * (tier == 1 ? one : two));
  }

  /** Edge-sensitive double-tap state machine. */
  public static final class Gesture {
    private boolean down;
    /**
     * Starting at -100 keeps the first real press well beyond the DOUBLE_PRESS window.
     */
    private long firstEdge = -100;
    private long readyAt;

    /** Returns true only on a valid physical second press. */
    public boolean press(long tick) {
      // A held key never counts again; a release must come before the next press.
      if (down) return false;
      down = true;
      // A press during the cooldown also drops any pending first tap.
      if (tick < readyAt) {
        firstEdge = -100;
        return false;
      }
      long delta = tick - firstEdge;
      // The second press counts only if it comes 1 to 7 ticks after the first.
      if (delta >= 1 && delta <= DOUBLE_PRESS) {
        firstEdge = -100;
        return true;
      }
      firstEdge = tick;
      return false;
    }

    public void release() {
      down = false;
    }

    /**
     * After a successful switch the gesture re-arms after 4 ticks; cancel waits 20 ticks instead.
     */
    public void activated(long tick) {
      firstEdge = -100;
      readyAt = tick + REARM;
    }

    public void cancel(long tick) {
      firstEdge = -100;
      readyAt = tick + STOP_COOLDOWN;
    }

    public void reset() {
      down = false;
      firstEdge = -100;
      readyAt = 0;
    }
  }

  private SonicFlightPolicy() {}
}
