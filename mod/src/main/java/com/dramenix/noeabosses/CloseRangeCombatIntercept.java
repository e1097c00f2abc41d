/*
 * Finds when, during one tick of straight-line motion, an attacker and a target came closest. The
 * result is used as a contact check.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.phys.Vec3;

/** Swept closest-approach check between two linearly moving points. */
public final class CloseRangeCombatIntercept {
    private CloseRangeCombatIntercept() {}

    /** Returns the closest centre-to-centre approach between the previous and current positions. */
    public static Sample closest(
        Vec3 attackerPrevious,
        Vec3 attackerCurrent,
        Vec3 targetPrevious,
        Vec3 targetCurrent
    ) {
        // Working in the attacker's motion relative to the target turns both moving points into
        // one point moving from start by deltaVelocity. The closest point on that segment is at t
        // = -start·dv / |dv|², clamped to [0, 1].
        Vec3 start = attackerPrevious.m_82546_(targetPrevious);
        Vec3 deltaVelocity = attackerCurrent.m_82546_(attackerPrevious)
            .m_82546_(targetCurrent.m_82546_(targetPrevious));
        double denominator = deltaVelocity.m_82556_();
        // With no relative motion every t gives the same distance, so the current positions (t =
        // 1) are used.
        double progress = denominator < 1.0E-9D ? 1.0D
            : clamp(-start.m_82526_(deltaVelocity) / denominator, 0.0D, 1.0D);
        Vec3 attacker = lerp(attackerPrevious, attackerCurrent, progress);
        Vec3 target = lerp(targetPrevious, targetCurrent, progress);
        // Example: the attacker moves (0,0,0)→(4,0,0) and the target stays at (2,1,0). Then
        // start=(-2,-1,0), dv=(4,0,0) and t=8/16=0.5, so the attacker is at (2,0,0) and
        // distanceSquared is 1.
        return new Sample(progress, attacker, target, attacker.m_82557_(target));
    }

    private static Vec3 lerp(Vec3 start, Vec3 end, double progress) {
        return start.m_82549_(end.m_82546_(start).m_82490_(progress));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Sample(double progress, Vec3 attacker, Vec3 defender, double distanceSquared) {
        public boolean within(double radius) {
            // Compares squared values to avoid a square root; a negative radius never matches.
            return radius >= 0.0D && distanceSquared <= radius * radius;
        }
    }
}
