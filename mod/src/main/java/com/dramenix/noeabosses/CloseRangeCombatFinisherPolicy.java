/*
 * Computes the launch velocity applied by the heavy kick finisher. The aggressor's look direction
 * is preferred, then the direction to the defender, then +Z.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.phys.Vec3;

/** Pure directional math for the heavy kick finisher's launch motion. */
final class CloseRangeCombatFinisherPolicy {
    private static final double HEAVY_KICK_SPEED = 2.20D;
    private static final double HEAVY_KICK_LIFT = 0.24D;

    private CloseRangeCombatFinisherPolicy() {}

    static Vec3 heavyKickMotion(Vec3 aggressorLookDirection, Vec3 toDefender) {
        Vec3 horizontal = finiteNormalized(aggressorLookDirection);
        // A look straight up or down has almost no x/z part, so it falls back to the direction
        // toward the defender.
        if (horizontal == null || horizontal.f_82479_ * horizontal.f_82479_
            + horizontal.f_82481_ * horizontal.f_82481_ < 1.0E-4D) {
            horizontal = finiteNormalized(toDefender);
        }
        if (horizontal == null) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // Pitch is clamped to a bounded vertical range before the fixed lift is added.
        double verticalFraction = Math.max(-0.20D, Math.min(0.55D, horizontal.f_82480_));
        Vec3 directional = new Vec3(horizontal.f_82479_, verticalFraction, horizontal.f_82481_);
        if (directional.m_82556_() < 1.0E-5D) {
            directional = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // Example: look (0.6, 0.8, 0) keeps 0.55 as y, normalises to about (0.737, 0.676, 0) and
        // scales by 2.2 to (1.62, 1.49, 0). The lift then gives (1.62, 1.73, 0).
        return directional.m_82541_()
            .m_82490_(HEAVY_KICK_SPEED)
            .m_82520_(0.0D, HEAVY_KICK_LIFT, 0.0D);
    }

    /**
     * Returns null instead of a vector when any component is NaN or infinite or the length is near
     * zero, so callers can try the next fallback.
     */
    private static Vec3 finiteNormalized(Vec3 vector) {
        if (vector == null || !Double.isFinite(vector.f_82479_) || !Double.isFinite(vector.f_82480_)
            || !Double.isFinite(vector.f_82481_) || vector.m_82556_() < 1.0E-5D) {
            return null;
        }
        return vector.m_82541_();
    }
}
