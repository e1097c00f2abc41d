/*
 * Defines fixed tick offsets for each fusion method and a pure function that turns elapsed ticks
 * into actor positions, camera values and overlay opacities. Potara has its own timing and motion.
 * DANCE and ARM_BAND share the dance timing and curves. The commit, end and expiry helpers are the
 * same values the scene packet's validity check uses.
 */
package com.dramenix.noeabosses;

/** Timing and motion curves for the fusion scene. */
public final class FusionSceneTimeline {
    public static final double DANCE_TRANSITION_TICKS = 4.0;
    public static final double DANCE_AUTHORED_CONTACT_TICK = 81.666;
    public static final long DANCE_COMMIT_TICK = 86L;
    public static final long DANCE_END_TICK = 110L;
    public static final long POTARA_COMMIT_TICK = 64L;
    public static final long POTARA_END_TICK = 84L;
    public static final double POTARA_AUTHORED_HOLD_TICK = 59.0;
    public static final double POTARA_FLIGHT_START_TICK = 44.0;
    public static final double POTARA_FLIGHT_DURATION_TICKS = 20.0;
    /**
     * Added to the end offset to give the expiry.
     */
    public static final long EXPIRY_GRACE_TICKS = 40L;

    public static boolean supports(FusionMethod method) { return method == FusionMethod.DANCE || method == FusionMethod.POTARA || method == FusionMethod.ARM_BAND; }
    /**
     * Every method except POTARA, including unsupported ones, gets dance timing.
     */
    public static long commitOffset(FusionMethod method) { return method == FusionMethod.POTARA ? POTARA_COMMIT_TICK : DANCE_COMMIT_TICK; }
    public static long endOffset(FusionMethod method) { return method == FusionMethod.POTARA ? POTARA_END_TICK : DANCE_END_TICK; }
    /**
     * For example, Potara expiry is 84 + 40 = 124 ticks after start.
     */
    public static long expiryOffset(FusionMethod method) { return endOffset(method) + EXPIRY_GRACE_TICKS; }

    /** Turns a virtual right-hand actor by -90 degrees during Potara. */
    public static float presentationYaw(FusionMethod method, float stageYaw, boolean virtual, boolean right) { return stageYaw + ((method == FusionMethod.POTARA && virtual && right) ? -90.0F : 0.0F); }

    /** Clip tick after the four-tick transition, held at the method's final authored tick. */
    public static double authoredAnimationTick(FusionMethod method, double sceneTick) {
        // Before the transition ends this stays 0. For example, dance scene tick 50 gives 46, and
        // scene tick 100 is held at 81.666.
        double elapsed = Math.max(0.0, sceneTick - DANCE_TRANSITION_TICKS);
        return method == FusionMethod.POTARA ? Math.min(POTARA_AUTHORED_HOLD_TICK, elapsed) : Math.min(DANCE_AUTHORED_CONTACT_TICK, elapsed);
    }

    /** Deterministic actor, camera and overlay curve for the given elapsed ticks. */
    public static Sample sample(FusionMethod method, double elapsedTicks) {
        // Unsupported methods and non-finite input sample as tick 0.
        if (!supports(method) || !Double.isFinite(elapsedTicks)) elapsedTicks = 0.0;
        double end = endOffset(method);
        // Progress runs to commit, not to the end. For example, dance elapsed 43 gives progress
        // 0.5 and s = 0.5, and from tick 86 onward progress stays 1.
        double elapsed = clamp(elapsedTicks, 0.0, end); double commit = commitOffset(method); double progress = clamp(elapsed / Math.max(1.0, commit), 0.0, 1.0); double s = smooth(progress);
        Actor a; Actor b; double cameraHeight; double cameraDistance;
        if (method == FusionMethod.POTARA) {
            // Flight starts at tick 44 and lasts 20 ticks, closing each actor's side offset from
            // 2.55 to 0.13. The forward dip peaks halfway through.
            double sideStep = Math.sin(progress * Math.PI) * .34; double flight = smooth(clamp((elapsed - POTARA_FLIGHT_START_TICK) / POTARA_FLIGHT_DURATION_TICKS, 0.0, 1.0));
            double side = lerp(2.55, .13, flight); double forward = Math.sin(flight * Math.PI) * -.42; double rise = lerp(.15, 1.05, smooth(clamp(elapsed / POTARA_FLIGHT_START_TICK, 0.0, 1.0))) + sideStep;
            a = new Actor(-side, rise, forward, -90); b = new Actor(side, rise, forward, 90); cameraHeight = 2.45 + Math.sin(progress * Math.PI) * .2; cameraDistance = 6.2 - s * .65;
        } else {
            // Actors close from 2.15 to 0.94 after 10% progress. The signature term widens them by
            // 0.31 over the last 14%.
            double approach = smooth(clamp((progress - .10) / .88, 0.0, 1.0)); double signature = smooth(clamp((progress - .86) / .14, 0.0, 1.0)); double side = lerp(2.15, .94, approach) + .31 * signature;
            // Two full sine cycles that shrink to zero at commit. Positive values lift the left
            // actor and negative values lift the right.
            double pulse = Math.sin(progress * Math.PI * 4.0) * (1.0 - progress) * .055;
            a = new Actor(-side, Math.max(0.0, pulse), 0.0, 0); b = new Actor(side, Math.max(0.0, -pulse), 0.0, 0); cameraHeight = 2.15; cameraDistance = 6.35 - s * .45;
        }
        // The black opacity fades from 1 to 0 over the first 10 ticks.
        double blackEntrance = 1.0 - smooth(clamp(elapsed / 10.0, 0.0, 1.0));
        // The letterbox rises over 8 ticks and drops over the final 12 ticks before end. For
        // dance, that drop runs from tick 98 to 110.
        double bar = smooth(clamp(elapsed / 8.0, 0.0, 1.0)) * (1.0 - smooth(clamp((elapsed - (end - 12.0)) / 12.0, 0.0, 1.0)));
        // The reveal fades in over the 5 ticks before commit.
        double standReveal = smooth(clamp((elapsed - (commit - 5.0)) / 5.0, 0.0, 1.0));
        return new Sample(elapsed, progress, a, b, cameraHeight, cameraDistance, blackEntrance, clamp(bar, 0.0, 1.0), standReveal, elapsed >= commit);
    }

    public static boolean atOrPastCommit(FusionMethod method, long startedAt, long now) { return supports(method) && now >= startedAt + commitOffset(method); }
    /**
     * The comparison is strict, so the exact expiry tick is not yet expired. Unsupported methods
     * always count as expired.
     */
    public static boolean expired(FusionMethod method, long startedAt, long now) { return !supports(method) || now > startedAt + expiryOffset(method); }
    /**
     * Smoothstep: clamped input gives 0.5 at 0.5, with zero slope at both ends.
     */
    private static double smooth(double value) { value = clamp(value, 0.0, 1.0); return value * value * (3.0 - 2.0 * value); }
    private static double lerp(double start, double end, double amount) { return start + (end - start) * amount; }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    public record Actor(double lateral, double height, double depth, float yaw) {}
    public record Sample(double elapsed, double progress, Actor left, Actor right, double cameraHeight,
                         double cameraDistance, double blackOpacity, double letterbox, double revealOpacity,
                         boolean commitReached) {}
    private FusionSceneTimeline() {}
}
